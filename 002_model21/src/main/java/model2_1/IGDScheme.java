/*
 * Models one stratigraphic scheme: a typed list of units and, for type 10 schemes, a list of
 * surfaces, held either in a connected database or in a disconnected workspace. Units and surfaces
 * load lazily on first use (a null list means not yet loaded), and most list access synchronizes
 * on lockObj. New and edited units go through builders, which addUnit and updateUnit check with
 * checkSchemeUnitsBase before building them locally or storing them. Schemes can be parsed from
 * DEX or XML, written back to both, copied between workspace and database, recalibrated against
 * two type 3 schemes, and linked to a database copy that decides the statuses of the scheme, its
 * units and its surfaces. Edits to a scheme are checked against child schemes whose unit ages
 * reference it, and then pushed into them.
 */
package model2_1;

import java.awt.Color;
import java.awt.geom.Area;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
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
import java.util.Set;
import java.util.StringTokenizer;

import model2_1.api.Discipline;

import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SbugsLink;
import util.exception.StackError;
import util.status.MergeStatus;
import util.status.SbugsStatus;

public class IGDScheme extends SBRestrictable implements SbugsStatus, SbugsLink, Comparable {
    /**
     * Owning database or workspace; its isConnected() decides whether edits are stored at once
     * (connected) or only built in memory with local IDs (disconnected).
     */
    private final SBdb sbdb;
    /**
     * Scheme type code, fixed for the life of the object. Type 2 holds LithostratUnit objects,
     * type 26 Chron objects, and types 3, 4 and 10 load IGDUnit objects; type 10 also has surfaces
     * and type 4 needs a discipline.
     */
    private final int igdType;
    private String name = "";
    /**
     * Database key; 0 until the scheme is stored or read with an ID. setSchID accepts a single
     * positive assignment on an unsaved scheme.
     */
    private int schID;
    private SequenceType sqType;
    /**
     * The constructor requires it for type 4 schemes; it may be null for others, in which case
     * getDiscID cannot be used.
     */
    private Discipline discID;
    /**
     * ID of the scheme whose units this scheme's unit ages may reference; 0 or less means none,
     * and it is then written as NULL.
     */
    private int parentID;

    /**
     * Null means not loaded from the database yet, and loadUnits fills it once. addUnit places new
     * units with IGDUnitBase.insert.
     */
    private List<IGDUnitBase> units = null;
    /**
     * Null until loadSurfaces runs or a constructor sets it; only type 10 schemes accept surfaces
     * through addSurface.
     */
    private List<Surface> surfaces = null;

    /**
     * Monitor for the units and surfaces lists. Static helpers also take another scheme's lock, as
     * copyToWorkspace and getRecalibratedAge do.
     */
    final Object lockObj = new Object();

    private Audit audit = new Audit();
    /**
     * UNKNOWN until getStatus resolves it or updateStatus sets it from the comparison with link.
     */
    private Color status = UNKNOWN;
    /**
     * For a workspace scheme, the database scheme it was copied from or linked to; the links of
     * units and surfaces point into that scheme's lists.
     */
    private IGDScheme link = null;
    /**
     * Set by linkInformal(UnlinkedInterval) after interval rows change and cleared by refresh;
     * needsRefresh reports it.
     */
    private boolean interpRefresh = false;

    /**
     * Tolerance below which an age counts as zero, or two ages count as equal.
     */
    final static double SMALL = 0.000001;  // compare Ages to SMALL
    final static boolean DEBUG = false;

    /** Returns shading intervals for the units that overlap the min and max ages
     *
     * @param minAge    the Minimum Age (top)
     * @param maxAge    the Maximum Age (base)
     * @return      the list of Shading Intervals
     */
    public List<ShadeInterval> getShadingIntervals(float minAge, float maxAge) {
        // Builds coloured pieces ordered from top to base that cover the parts of [minAge, maxAge]
        // where units exist, without overlaps. Levels are visited from the highest hierarchy
        // number down to 1, and a unit only fills parts not already covered, so levels visited
        // earlier take precedence. Units must be loaded, since the list is iterated directly.
        synchronized (lockObj) {
            List<ShadeInterval> list = new LinkedList<>();
            // getNHier gives the number of hierarchy levels for this scheme type, and the loop
            // counts down from there to 1.
            for (int hier = IGDIntervalZone.getNHier(igdType, true); hier > 0; hier--) {
                for (IGDUnitBase u : units) {
                    // The comparisons are strict, so a unit that only touches minAge or maxAge at
                    // one boundary is ignored.
                    if (u.getHier() == hier && (u.getLage() > minAge && u.getUage() < maxAge)) {
                        // Clips the unit to the window. Example: window 0-100 and unit 90-120 give
                        // top 90 and base 100.
                        float top = Math.max((float) u.getUage(), minAge);
                        float base = Math.min((float) u.getLage(), maxAge);
                        // The first overlapping unit is taken whole after clipping; later units
                        // may only fill uncovered ranges before, after or between existing pieces.
                        if (list.isEmpty()) {
                            list.add(new ShadeInterval(top, base, u.getColour()));
                        } else {
                            ShadeInterval si = list.get(0);
                            // Only when the window above the first piece is still uncovered.
                            // Example: first piece 10-20, unit 5-30: top 5 < 10, so 5-10 is added
                            // at the front.
                            if (si.uAge > minAge) {
                                /* only add if this ends before the top of the first ShadeInterval */
                                if (top < si.uAge) {
                                    list.add(0, new ShadeInterval(top, Math.min(si.uAge, base), u.getColour()));
                                }
                            }
                            si = list.get(list.size() - 1);
                            // Same example continued: the last piece ends at 20 < 100 and base 30
                            // > 20, so 20-30 is appended.
                            if (si.lAge < maxAge) {
                                /* only add if this starts after the base of the last ShadeInterval */
                                if (base > si.lAge) {
                                    list.add(new ShadeInterval(Math.max(si.lAge, top), base, u.getColour()));
                                }
                            }

                            // Fills interior gaps one at a time and restarts the scan after each
                            // insertion, because the indexes shift. The inserted piece runs from
                            // the gap's top (or the unit's top) to the next piece (or the unit's
                            // base), so this unit cannot fill the same gap twice and the loop
                            // ends.
                            boolean added = true;
                            while (added) {
                                added = false;
                                for (int i = 0; i < list.size() - 1; i++) {
                                    si = list.get(i);
                                    ShadeInterval siNext = list.get(i + 1);
                                    if (si.lAge < siNext.uAge) { /* only add if this ends somewhere in between an existing ShadeInterval */
                                        if (top < siNext.uAge && base > si.lAge) {
                                            list.add(i + 1, new ShadeInterval(Math.max(si.lAge, top), Math.min(siNext.uAge, base), u.getColour()));
                                            added = true;
                                            break;
                                        }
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
     * Assigns the database key once. A scheme that already has an ID, or a non-positive ID, is
     * rejected.
     */
    void setSchID(int id) {
        if (schID != 0) {
            throw new IllegalStateException("Attempt to set schID on saved scheme " + this);
        }
        if (id <= 0) {
            throw new IllegalArgumentException("Attempt to set schID to " + id);
        }
        schID = id;
    }


    /**
     * Creates an empty, unsaved scheme (schID 0) with empty unit and surface lists, so nothing is
     * loaded from the database later. Type 4 schemes must be given a discipline and type 10
     * schemes a sequence type, or IllegalArgumentException is thrown.
     */
    public IGDScheme(SBdb sbdb, int igdType, String name, Discipline discID,
                     SequenceType sqType, int parentID) {
        super("IGD_SCH", "SCH_ID", false);

        this.sbdb = sbdb;
        this.igdType = igdType;
        this.name = name;
        if (isBiozone() && discID == null) {
            throw new IllegalArgumentException("No discipline set for biozone scheme '" + name + "'");
        }
        this.discID = discID;
        if (isSequence() && sqType == null) {
            throw new IllegalArgumentException("No sequence type set for sequence scheme '" + name + "'");
        }
        this.sqType = sqType;
        this.parentID = parentID;
        units = new LinkedList<>();
        surfaces = new LinkedList<>();
    }

    /** Static method to construct a scheme from a parsed DEX file
     * Uses the Builder class to build units and adds them to a new scheme
     *
     * @param section       the DEX section to parse
     * @param db  the workspace that owns the scheme
     * @return              the new scheme
     */
    static IGDScheme parseDEX(DEXFile.DEXsection section, SBdb db) throws SBException, SQLException {
        // Reads the label/value pairs in order. A "Unit" label starts a new builder after adding
        // the previous one; the labels that follow fill that builder, and the last builder is
        // added after the loop. Labels are matched ignoring case. A failing unit is printed and
        // skipped instead of failing the parse, while a missing or non-positive scheme ID fails
        // the whole parse at the end.
        int unitID = 0;

        int igdType = 0;
        // The type name is the section type before its last "SCHEME", trimmed; for example "X
        // SCHEME" gives "X". Without "SCHEME", lastIndexOf returns -1, substring throws, and the
        // error is reported as an unrecognised scheme.
        try {
            igdType = IGDInterval.getIGDType(section.type.substring(0, section.type.lastIndexOf("SCHEME")).trim());
        } catch (StringIndexOutOfBoundsException sb_ex) {
            throw new SBException("Scheme in DEX file of type: " + section.type + " is not recognised.");
        }
        // Type 4 gets MICRO and type 10 gets DEPOSITIONAL so that the constructor's checks pass; a
        // later Discipline label replaces the discipline.
        IGDScheme scheme = new IGDScheme(db, igdType, "", igdType == 4 ? Discipline.MICRO : null,
                igdType == 10 ? SequenceType.DEPOSITIONAL : null, 0);
        scheme.units = new LinkedList<>();

        // The unit currently being read. It stays null until the first Unit label, so unit labels
        // before that label are ignored.
        IGDUnitBase.Builder builder = null;
        for (int i = 0; i < section.label.size(); i++) {
            String label = section.label.get(i).toUpperCase();
            String value = section.value.get(i);
            char sc = section.sepChar.get(i);
            String type;
            if (label.equalsIgnoreCase("Scheme name")) {
                scheme.name = value;
            } else if (label.equalsIgnoreCase("Scheme ID")) {
                // Each unit is built with scheme.schID as it is when addUnit runs, so units read
                // before this label carry the earlier value.
                scheme.schID = Integer.parseInt(value);
            } else if (label.equalsIgnoreCase("Discipline")) {
                scheme.discID = Discipline.getDisc(value);
            } else if (label.equalsIgnoreCase("Number of units")) {
                int nUnits = Integer.parseInt(value);
            } else if (label.equalsIgnoreCase("Unit")) {
                // Adds the previous unit using the Dictionary ID read for it. unitID is not reset,
                // so a unit without its own Dictionary ID reuses the last one seen.
                if (builder != null) {
                    try {
                        scheme.addUnit(builder, unitID);
                    } catch (InvalidFieldException | IllegalStateException sb_ex) {
                        System.out.println("Error parsing unit: " + sb_ex.getMessage());
                    }
                }
                // Type 2 schemes read lithostrat unit builders; all other types read IGDUnit
                // builders.
                if (igdType == 2) {
                    builder = new LithostratUnit.Builder(db);
                } else {
                    builder = new IGDUnit.Builder(db);
                }
                builder.name(value);
            } else if (label.equalsIgnoreCase("Abbreviation")) {
                if (builder != null) {
                    if (builder instanceof LithostratUnit.Builder) {
                        ((LithostratUnit.Builder)builder).abr(value);
                    } else if (builder instanceof IGDUnit.Builder) {
                        ((IGDUnit.Builder)builder).abr(value);
                    }
                }
            } else if (label.equalsIgnoreCase("Type")) {
                type = value;
                // A unit typed "Scheme" is looked up as "Zone" when its hierarchy number is found.
                if (type.equalsIgnoreCase("Scheme"))
                    type = "Zone";
                if (builder != null) {
                    builder.hier(IGDIntervalZone.getHierNumber(igdType, type, true));
                }
            } else if (label.equalsIgnoreCase("Youngest")) {
                if (builder != null) {
                    // A lithostrat unit has four corner ages. The single DEX age goes to both
                    // youngest corners (1 and 0) here and to both oldest corners (2 and 3) under
                    // the Oldest label, so both sides share each age.
                    if (builder instanceof LithostratUnit.Builder) {
                        ((LithostratUnit.Builder)builder).age(1, Double.parseDouble(value));
                        ((LithostratUnit.Builder)builder).age(0, Double.parseDouble(value));
                    } else if (builder instanceof IGDUnit.Builder) {
                        ((IGDUnit.Builder)builder).age(true, new IGDAge(Double.parseDouble(value)));
                    }
                }
            } else if (label.equalsIgnoreCase("Oldest")) {
                if (builder != null) {
                    if (builder instanceof LithostratUnit.Builder) {
                        ((LithostratUnit.Builder)builder).age(2, Double.parseDouble(value));
                        ((LithostratUnit.Builder)builder).age(3, Double.parseDouble(value));
                    } else if (builder instanceof IGDUnit.Builder) {
                        ((IGDUnit.Builder)builder).age(false, new IGDAge(Double.parseDouble(value)));
                    }
                }
            } else if (label.equalsIgnoreCase("Colour")) {
                if (builder != null) {
                    // The value is "red,green,blue" in decimal, e.g. "255,128,0". Fewer than three
                    // tokens make nextToken throw NoSuchElementException; the char values widen
                    // back to int for the Color constructor.
                    StringTokenizer tok = new StringTokenizer(value, ",");
                    int red = Integer.parseInt(tok.nextToken());
                    int green = Integer.parseInt(tok.nextToken());
                    int blue = Integer.parseInt(tok.nextToken());
                    if (builder instanceof LithostratUnit.Builder) {
                        ((LithostratUnit.Builder)builder).colour(new Color((char)red, (char)green, (char)blue));
                    } else if (builder instanceof IGDUnit.Builder) {
                        ((IGDUnit.Builder)builder).colour(new Color((char)red, (char)green, (char)blue));
                    }
                }
            } else if (label.equalsIgnoreCase("Dictionary ID")) {
                // Belongs to the unit currently being read, because it is only used when that unit
                // is added.
                unitID = Integer.parseInt(value);
            }
        }
        // Adds the final unit, which has no following Unit label to trigger it.
        if (builder != null) {
            try {
                scheme.addUnit(builder, unitID);
            } catch (InvalidFieldException | IllegalStateException sb_ex) {
                System.out.println("Error parsing unit: " + sb_ex.getMessage());
            }
        }
        // A DEX scheme must carry its own positive ID.
        if (scheme.schID <= 0) {
            throw new IllegalStateException("No scheme ID found during DEX parsing for scheme: " + scheme.name);
        }
        return scheme;
    }


    /** Constructor used when unmarshalling a scheme from XML
     *
     * @param sbdb  the workspace that owns the scheme
     * @param el    the element from the DOM document
     * @param exceptions exceptions parsing
     */
    IGDScheme(SBdb sbdb, Element el, List<SBException> exceptions) throws ParseException, SQLException, SBException {
        // Requires a SchemeType child and throws SBException otherwise. Units are parsed, sorted
        // by hierarchy and given their referenced ages before any check. Check problems are
        // collected in exceptions and printed instead of thrown, so a partly invalid file still
        // loads.
        super("IGD_SCH", "SCH_ID", false);

        this.sbdb = sbdb;
        units = new LinkedList<>();
        surfaces = new LinkedList<>();
        String strg;
        if ((strg = el.getChildTextNormalize("SchemeType")) != null) {
            igdType = IGDInterval.getIGDType(strg);
            if ((strg = el.getChildText("SchemeName")) != null) {
                name = strg;
            }
            // The ID is read before the units because each parsed unit is built with schID.
            if ((strg = el.getChildTextNormalize("SchemeID")) != null) {
                schID = Integer.parseInt(strg);
            }
            if ((strg = el.getChildTextNormalize("Discipline")) != null) {
                discID = Discipline.getDisc(strg);
            }
            if ((strg = el.getChildTextNormalize("SequenceModel")) != null) {
                // Only the first character is used; SequenceType.get maps anything other than G or
                // g to DEPOSITIONAL.
                if (strg != null && strg.length() > 0) {
                    sqType = SequenceType.get(strg.charAt(0));
                }
            }
            Element elAudit = el.getChild("Audit");
            if (elAudit != null) {
                audit = new Audit(sbdb, elAudit);
            } else {
                exceptions.add(new SBException("Warning: no audit info for Scheme: " + this));
                System.out.println("Warning: no audit info for Scheme: " + this);
            }
            List<IGDUnitBase> parsed = new LinkedList<>();
            // getDescendants finds elements at any depth. Unit elements are parsed according to
            // this scheme's type, while LithostratUnit and Chron elements are collected separately
            // below.
            Iterator it = el.getDescendants(new ElementFilter("Unit"));
            while (it.hasNext()) {
                switch (igdType) {
                    case 2:
                        parsed.add(new LithostratUnit(sbdb, schID, (Element) it.next()));
                        break;
                    default:
                        parsed.add(new IGDUnit(sbdb, schID, igdType, (Element) it.next()));
                        break;
                }
            }

            it = el.getDescendants(new ElementFilter("LithostratUnit"));
            assert !it.hasNext() || igdType == 2;
            while (it.hasNext()) {
                parsed.add(new LithostratUnit(sbdb, schID, (Element) it.next()));
            }

            it = el.getDescendants(new ElementFilter("Chron"));
            assert !it.hasNext() || igdType == 26;
            while (it.hasNext()) {
                parsed.add(new Chron(sbdb, schID, (Element) it.next()));
            }

            // Collections.sort is stable, so units keep their file order within a level, with
            // lower hierarchy numbers first.
            Collections.sort(parsed, new UnitHierComparator());

/* IGDUnit ages need to be calculated, as they can reference the ages of other units */
            for (IGDUnitBase u : parsed) {
                if (u instanceof IGDUnit) {
                    ((IGDUnit) u).calcAges(parsed);
                }
            }
            // Lithostrat units are checked one at a time against the units already accepted. A
            // unit that fails is replaced by a copy with all four ages set to zero and status
            // NOTSTORED, keeping its ID, name, level, shape and other fields, and a warning is
            // recorded.
            if (igdType == 2) {
                List<IGDUnitBase> parsed2 = new ArrayList<>();
                for (IGDUnitBase u : parsed) {
                    try {
                        parsed2.add(u);
                        checkSchemeUnitsBase(parsed2);
                    } catch (InvalidFieldException ife) {
                        exceptions.add(new SBException("Resetting lithostrat unit ages for '" + u.getName() + "': " + ife.getMessage()));
                        System.out.println("Resetting lithostrat unit ages for '" + u.getName() + "': " + ife.getMessage());
                        LithostratUnit lu = (LithostratUnit) u;
                        LithostratUnit.Builder b = new LithostratUnit.Builder(sbdb, lu);
                        b.x(lu.getXs()).colour(lu.getColour()).abr(lu.getAbr()).lithology(lu.getLithology()).bnd(true, lu.getUBnd().getBndInt()).bnd(false, lu.getLBnd().getBndInt()).name(lu.getName()).hier(lu.getHier()).status(IGDUnitBase.NOTSTORED);
                        b.age(new double[]{0.0, 0.0, 0.0, 0.0});

                        // The failing unit is removed before its replacement is added, so the list
                        // never holds both.
                        parsed2.remove(u);

                        IGDUnitBase replacement = b.build(lu.getUnitID(), schID);
                        parsed2.add(replacement);
                    }
                }
                parsed.clear();
                parsed.addAll(parsed2);
            }
            // A final check of the whole list. For lithostrat schemes it runs over the list that
            // already has its failing units reset.
            try {
                checkSchemeUnitsBase(parsed);
            } catch (InvalidFieldException ife) {
                exceptions.add(new SBException("Error from Scheme unit checking: " + ife.getMessage()));
                System.out.println("Error from Scheme unit checking: " + ife.getMessage());
            }
            // Units and surfaces are published together under the lock.
            synchronized (lockObj) {
                units.addAll(parsed);
                it = el.getDescendants(new ElementFilter("Surface"));
                while (it.hasNext()) {
                    surfaces.add(new Surface(sbdb, schID, (Element) it.next()));
                }
            }
        } else {
            throw new SBException("No igdType found");
        }
    }

    /** database to workspace : maintains igdType, units and surfaces
     *
     * @param ws        the target/local workspace
     * @param dbScheme  the database scheme
     * @return          The new (workspace) scheme
     */
    public static IGDScheme copyToWorkspace(SBdb ws, IGDScheme dbScheme) throws SQLException, SBException {
        // The copy keeps the database scheme's ID and every unit's and surface's ID, so link and
        // status comparisons can match them, and nothing is stored. fillWorkspace rewrites each
        // copied audit for the workspace. The parent ID is not carried over and stays 0.
        if (ws.isConnected()) {
            throw new IllegalArgumentException("Attempt to copy scheme to connected workspace");
        }
        IGDScheme scheme = new IGDScheme(ws, dbScheme.igdType,
                dbScheme.name, dbScheme.discID, dbScheme.sqType, 0);
        scheme.schID = dbScheme.schID;
        scheme.units = new LinkedList<>();

        synchronized (scheme.lockObj) {
            // Makes sure the database scheme's units are loaded before they are iterated; its
            // surfaces load through getSurfaces.
            dbScheme.loadUnits();
            IGDUnitBase.Builder b;
            for (IGDUnitBase u : dbScheme.units) {
                b
                    = IGDUnitBase.Builder.copyOf(u, ws);
                b.getAudit().fillWorkspace(dbScheme.sbdb, scheme.sbdb);
                scheme.units
                        .add(b.build(u.getUnitID(), scheme.schID));
            }
            scheme.surfaces = new LinkedList<>();
            for (Surface surface : dbScheme.getSurfaces()) {
                Surface.Builder sb = Surface.Builder.copyOf(ws, surface);
                sb.getAudit().fillWorkspace(dbScheme.sbdb, scheme.sbdb);
                scheme.surfaces.add(sb.build(surface.getSurfaceID(), scheme.schID));
            }
            scheme.audit = new Audit(dbScheme.audit);
            scheme.audit.fillWorkspace(dbScheme.sbdb, scheme.sbdb);
            // Links the copy to its source so updateStatus can compare against it.
            scheme.link = dbScheme;
        }
        return scheme;
    }

    /** workspace to database : maintains igdType, units and surfaces
     *
     * @param db          the target (connected) database
     * @param rhs         the source scheme
     * @return            The new (database) scheme
     */
    public static IGDScheme copyToDatabase(SBdb db, IGDScheme rhs) throws SQLException, SBException {
        // Creates a new database scheme. storeDetails inserts it with the next control ID (hence
        // the assert), and then every unit and surface is stored under that new ID, so the copy's
        // IDs differ from the source's. The source's units list is read directly, so it must
        // already be loaded. The parent ID is not copied.
        if (!db.isConnected()) {
            throw new IllegalArgumentException("Attempt to copy scheme to unconnected database");
        }
        IGDScheme scheme = new IGDScheme(db, rhs.igdType,
                rhs.name, rhs.discID, rhs.sqType, 0);
        scheme.storeDetails();
        assert scheme.schID > 0;

        synchronized (scheme.lockObj) {
            scheme.units = new LinkedList<>();
            IGDUnitBase.Builder b;
            for (IGDUnitBase u : rhs.units) {
                b = IGDUnitBase.Builder.copyOf(u, scheme.sbdb);
                // store returns the stored unit, which goes into the new list in place of the
                // builder.
                scheme.units.add(b.store(scheme.igdType, scheme.schID));
            }

            scheme.surfaces = new LinkedList<>();
            for (Surface surface : rhs.getSurfaces()) {
                Surface.Builder sb = Surface.Builder.copyOf(scheme.sbdb, surface);
                scheme.surfaces.add(sb.store(scheme.schID));
            }
            // The audit is copied in memory only; the database row was written earlier by
            // storeDetails from the scheme's initial audit.
            scheme.audit = new Audit(rhs.audit);
        }
        return scheme;
    }



    /** Copy primitive items from 'other' scheme
     *
     * @param rhs The RHS scheme
     */
    private void copyPrimitives(IGDScheme rhs) {
        // Copies only the discipline, sequence type and name; the type, ID, parent, units and
        // surfaces are left unchanged.
        discID = rhs.discID;
        sqType = rhs.sqType;
        name = rhs.name;
    }

    /**
     * True between linkInformal(UnlinkedInterval) and the next refresh.
     */
    public boolean needsRefresh() {
        return interpRefresh;
    }

    /**
     * Rejects builders that edit an existing surface, that come from another workspace, or that
     * target a non-sequence scheme, and reports a duplicate name and type as
     * InvalidFieldException. getSurface loads the list if needed. In a workspace the surface gets
     * the next local ID and status NOTSTORED; in a database, write permission is checked and store
     * supplies the ID.
     */
    public Surface addSurface(Surface.Builder builder) throws InvalidFieldException, SQLException, SBException {
        Surface surface;

        if (builder.getOriginalID() > 0) {
            throw new IllegalArgumentException("Attempt to update original surface in IGDScheme.addSurface");
        }
        if (builder.getModel() != sbdb) {
            throw new IllegalArgumentException("Attempt to add surface to scheme from different workspace");
        }
        if (!isSequence()) {
            throw new IllegalArgumentException("Attempt to add surface to non-sequence scheme: " + this);
        }
        if (getSurface(builder.getName(), builder.getType()) != null) {
            throw new InvalidFieldException("Surface '" + builder.getName() + "' already exists in scheme: " + this);
        }
        if (!sbdb.isConnected()) {
            builder.status(NOTSTORED);
            surface = builder.build(getNewSurfaceID(), schID);
        } else {
            if (!canWrite(sbdb, null)) {
                throw new SBException(getDeniedReason(sbdb, "scheme (surface)", true));
            }
            surface = builder.store(schID);
        }
        Surface.insert(surfaces, surface);
        setChanged();
        return surface;
    }

    /**
     * The next local ID is one above the highest existing ID, or 1 for an empty list. Example: IDs
     * 3 and 7 give 8. Only valid in a workspace.
     */
    private int getNewSurfaceID() throws SQLException {
        if (sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to get workspace ID for new surface in connected database");
        }
        int newID = 1;
        if (!surfaces.isEmpty())
            for (Surface surface : surfaces) {
                if (surface.getSurfaceID() >= newID) {
                    newID = surface.getSurfaceID() + 1;
                }
            }
        return newID;
    }

    /**
     * Same rule as getNewSurfaceID, applied to the units under the lock.
     */
    private int getNewUnitID() throws SQLException {
        if (sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to get workspace ID for new unit in connected database");
        }
        int newID = 1;
        synchronized (lockObj) {
            if (!units.isEmpty())
                for (IGDUnitBase unit : units) {
                    if (unit.getUnitID() >= newID) {
                        newID = unit.getUnitID() + 1;
                    }
                }
        }
        return newID;
    }

    /** Returns the surface at a boundary of the unit (sequence schemes only)
     *
     * @param unit      the IGDUnit
     * @param which     'T' for top surface, 'B' for base surface, ' ' for either
     * @return          the Surface if found at the unit boundary age, else null
     */
    public Surface getSurface(IGDUnit unit, char which) throws SQLException, SBException {
        // Compares surface ages with the unit's boundary ages within SMALL. A zero top age means
        // there is no top surface: 'T' returns null, while ' ' goes on to the base. A zero base
        // age returns null for both 'B' and ' '. With ' ', a top match wins over a base match, and
        // any other character returns null.
        if (igdType != 10) {
            return null;
        }

/* get the surface at top of zone */
        if (which == 'T' || which == ' ') {
            if (unit.getUage() < SMALL) {
                if (which == 'T') {
                    return null;
                }
            } else {
                // getSurfaces loads the list if needed, and the first surface in list order within
                // SMALL is returned.
                for (Surface surface : getSurfaces()) {
                    if (Math.abs(surface.getAge() - unit.getUage()) < SMALL) {
                        return surface;
                    }
                }
            }
        }

/* get the surface at base of zone */
        if (which == 'B' || which == ' ') {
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
     * Joins with commas, in list order, the names of surfaces with non-zero age that lie inside
     * the unit's range, ends included. Example: surfaces A at 5 and B at 7 with unit 4-6 give "A".
     * Returns null for non-sequence schemes and an empty string when nothing lies inside.
     */
    public String getSurfaces(IGDUnit unit) throws SQLException, SBException {
        String string = "";
        if (igdType != 10) {
            return null;
        }
        for (Surface surface : getSurfaces()) {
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
     * Applies the rule of getSurfaces(IGDUnit) to builders so it can run before anything is
     * stored; no scheme type check is made.
     */
    public static String getSurfaces(List<Surface.Builder> surfaces, IGDUnitBase.Builder unit) {
        String string = "";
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
     * Keeps surfaces ordered by sort entry. The new surface goes before the first surface that
     * sorts after it, so equal entries keep their insertion order, and it is appended when none
     * sorts after it. The add inside the for-each is followed at once by break, so the iterator is
     * not used after the change. No lock is taken here.
     */
    void insert(Surface surface) {
        boolean inserted = false;
        int i = 0;
        for (Surface s : surfaces) {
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
     * Returns the first unit at level genHier whose range contains the given unit's range, ends
     * included. Example: unit 12-15 and a genHier unit 10-20 return the 10-20 unit. Returns null
     * when no unit encloses it; units must be loaded.
     */
    public IGDUnitBase getHigherUnit(IGDUnitBase unit, int genHier) {
        if (units.isEmpty()) {
            return null;
        }
        synchronized (lockObj) {
            for (IGDUnitBase u : units) {
                if (u.getHier() == genHier) {
                    if (unit.getUage() >= u.getUage()) {
                        if (unit.getLage() <= u.getLage()) {
                            return u;
                        }
                    }
                }
            }
        }
        return null;
    }

    public void setStatus(Color status) {
        this.status = status;
    }

    /**
     * Builds an unstored type 10 copy with the DEPOSITIONAL sequence type, the same ID and no
     * surfaces. Hierarchy numbers drop by the difference in level counts, but only when the result
     * stays positive. Example: 5 source levels and 3 sequence levels give factor 2, so level 4
     * becomes 2 while levels 1 and 2 stay the same. A level of 0 becomes 1. Every unit is cast to
     * IGDUnit.
     */
    public static IGDScheme copyToSequence(SBdb ws, IGDScheme scheme) throws SQLException, SBException {
        if (scheme.igdType == 10) {
            throw new IllegalArgumentException("Attempt to convert sequence scheme to sequence scheme");
        }
        if (scheme.igdType == 26) {
            throw new IllegalArgumentException("Attempt to convert chron scheme to sequence scheme");
        }
        IGDScheme sqSch = new IGDScheme(ws, 10, scheme.name, null, SequenceType.DEPOSITIONAL, 0);
        sqSch.schID = scheme.getSchID();
        int oldMaxHier = IGDIntervalZone.getNHier(scheme.getIGDType(), true);
        int maxHier = IGDIntervalZone.getNHier(10, true);
        int factor = oldMaxHier - maxHier;
        sqSch.units = new LinkedList<>();
        synchronized (sqSch.lockObj) {
            for (IGDUnitBase unit : scheme.units) {
                IGDUnitBase.Builder copy = IGDUnitBase.Builder.copyOf((IGDUnit)unit, ws);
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
     * Ranks stored schemes of the same type by how many of this scheme's unit names, and how many
     * distinct informal names from the given intervals, appear in their dictionary rows, compared
     * in upper case. Each row found adds one to that scheme's counter or creates its entry. A
     * scheme first found through an informal name gets nUniqieInformal set to the number of
     * distinct informal terms; one first found through a unit name keeps 0 there. Returns null
     * when the unit list is empty or its first unit is not an IGDUnit.
     */
    public List<MatchSchemes> findMatches(SBdb db, List<IGDIntervalZone> informalTerms) throws SQLException, SBException {
        if (units.isEmpty() || !(units.get(0) instanceof IGDUnit)) {
            return null;
        }
        List<MatchSchemes> matchSchemes = new LinkedList<>();
        synchronized (lockObj) {
            try (Statement stmt = db.getDatabase().createStatement()){
                // One Statement is reused. Each executeQuery closes the previous ResultSet under
                // JDBC rules, and each result is read fully before the next query runs.
                for (IGDUnitBase unit : units) {
                    String sql = "SELECT sch_id FROM " + db.DBTableName("IGD_DICT") + " WHERE ucase(name)="
                            + SB.DBString(unit.getName().toUpperCase()) + " AND igd_type=" + igdType;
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

/* get unique informal terms... */
                HashSet<String> uniqueNames = new HashSet<>();
                // Upper and lower informal names are collected in upper case in a set, so each
                // distinct term is queried once.
                for (IGDIntervalZone zone : informalTerms) {
                    if (zone.getUppInf() != null && zone.getUppInf().length() > 0) {
                        if (!uniqueNames.contains(zone.getUppInf().toUpperCase())) {
                            uniqueNames.add(zone.getUppInf().toUpperCase());
                        }
                    }
                    if (zone.getLowInf() != null && zone.getLowInf().length() > 0) {
                        if (!uniqueNames.contains(zone.getLowInf().toUpperCase())) {
                            uniqueNames.add(zone.getLowInf().toUpperCase());
                        }
                    }
                }
                for (String term : uniqueNames) {
                    String sql = "SELECT sch_id FROM " + db.DBTableName("IGD_DICT") + " WHERE ucase(name)="
                            + SB.DBString(term) + " AND igd_type=" + igdType;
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
                            matchSchemes.add(new MatchSchemes(db.getIGDScheme(msSchID), uniqueNames.size()));
                        }
                    }
                }
                if (matchSchemes.isEmpty())
                    System.out.println("No Matching schemes");
                for (MatchSchemes ms : matchSchemes) {
                    System.out.println("Scheme name: " + ms.scheme.toString() + "\t\tNo. Matches: " + ms.nMatches);
                }
            }
        }
        return matchSchemes;
    }

    /**
     * For sequence schemes, ranks stored schemes by how many surface rows share a name with this
     * scheme's surfaces, compared in upper case. The surfaces field is read directly, so it must
     * be loaded. Returns null when there are no surfaces.
     */
    public List<MatchSchemes> findMatches(SBdb db) throws SQLException, SBException {
        if (igdType != 10) {
            throw new SBException("Attempt to findMatches on non-sequence scheme");
        }
        if (surfaces.isEmpty()) {
            return null;
        }
        List<MatchSchemes> matchSchemes = new LinkedList<>();
        try (Statement stmt = db.getDatabase().createStatement()){
            for (Surface surface : surfaces) {
                String sql = "SELECT sch_id FROM " + db.DBTableName("SURFACE") + " WHERE ucase(name)="
                        + SB.DBString(surface.getName().toUpperCase());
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
        if (matchSchemes.isEmpty())
            System.out.println("No Matching schemes");
        for (MatchSchemes ms : matchSchemes) {
            System.out.println("Scheme name: " + ms.scheme.toString() + "\t\tNo. Matches: " + ms.nMatches);
        }
        return matchSchemes;
    }

    /**
     * Loads the surfaces on first use and returns the live list, not a copy.
     */
    public List<Surface> getSurfaces() throws SQLException {
        if (surfaces == null) {
            loadSurfaces();
        }
        return surfaces;
    }

    /**
     * Returns a copy without loading; the caller may change the copy without touching the scheme,
     * but the list must already be loaded.
     */
    public List<Surface> getSurfacesX() {
        LinkedList<Surface> newList = new LinkedList<>();
        newList.addAll(surfaces);
        return newList;
    }

    public int getID() {
        return schID;
    }

    /**
     * Needs a non-null discipline.
     */
    public char getDiscID() {
        return discID.getChar();
    }

    public Discipline getDiscipline() {
        return discID;
    }

    public SequenceType getSqType() {
        return sqType;
    }

    /**
     * Compares the name, ignoring case, with rhs.toString(); for another scheme toString is its
     * name, so schemes sort by name.
     */
    public int compareTo(Object rhs) {
        return name.compareToIgnoreCase(rhs.toString());
    }

    /**
     * Scales the ages to integer millionths, truncating (1.5 becomes 1500000), and compares them
     * with the units' integer boundaries. Returns the first unit at the given level whose range
     * encloses age1..age2. A lower age under one millionth scales to 0 and returns null.
     */
    IGDUnit findUnit(double age1, double age2, int hier) {
// compare the integer ages to avoid decimal storage problems
        int upper = (int)(age1 * 1000000);
        int lower = (int)(age2 * 1000000);
        if (lower == 0) {
            return null;
        }
        synchronized (lockObj) {
            for (IGDUnitBase unit : units) {
                if (unit.getHier() == hier) {
                    if (unit.getUageInt() <= upper && unit.getLageInt() >= lower) {
                        return (IGDUnit) unit;
                    }
                }
            }
        }
        return null;
    }

    int getSchID() {
        return schID;
    }

    /** Returns the ID of the parent scheme
     *
     * @return  the parent scheme ID, or 0 if none
     */
    public int getParentSchID() {
        return parentID;
    }

    /** Returns the IGDUnits referenced by scheme
     *
     * @return      List of units
     */
    public List<IGDUnit> getUnits() throws SQLException {
        // Loads the units if needed and returns a new list that holds only the IGDUnit members, so
        // lithostrat units are left out.
        synchronized (lockObj) {
            if (units == null) {
                loadUnits();
            }
            return getUnitsX();
        }
    }

    /** Returns the IGDUnits referenced by scheme without loading from database
     *
     * @return      List of units
     */
    public List<IGDUnit> getUnitsX() {
        // Does not load; the units must already be loaded.
        LinkedList<IGDUnit> newList = new LinkedList<>();
        synchronized (lockObj) {
            for (IGDUnitBase base : units) {
                if (base instanceof IGDUnit) {
                    newList.add((IGDUnit) base);
                }
            }
        }
        return newList;
    }

    /**
     * Companion of getUnitsX that keeps only lithostrat units; it does not load.
     */
    public List<LithostratUnit> getLithostratUnits() {
        LinkedList<LithostratUnit> newList = new LinkedList<>();
        synchronized (lockObj) {
            for (IGDUnitBase base : units) {
                if (base instanceof LithostratUnit) {
                    newList.add((LithostratUnit) base);
                }
            }
        }
        return newList;
    }

    /**
     * Returns a snapshot copy, or null (not an empty list) when the units have not been loaded.
     */
    public List<IGDUnitBase> getUnitBases() {
        if (units == null) {
            return null;
        }
        synchronized (lockObj) {
            return new LinkedList<>(units);
        }
    }

    public int getnUnits() {
        // Returns -1 when units are not loaded, so that case differs from 0 for an empty scheme.
        return (units != null) ? units.size() : -1;
    }

    /**
     * Loads the units and returns the youngest upper age. Returns 0.0 when no unit has an upper
     * age below the start value 99999, as for an empty scheme.
     */
    public double getMinAge() throws SQLException {
        double minAge = 99999;
        boolean assigned = false;
        synchronized (lockObj) {
            loadUnits();
            for (IGDUnitBase unit : units) {
                if (unit.getUage() < minAge) {
                    minAge = unit.getUage();
                    assigned = true;
                }
            }
            if (assigned) {
                return minAge;
            } else {
                return 0.0;
            }
        }
    }

    /**
     * Loads the units and returns the oldest lower age. Returns 500.0 when no unit has a lower age
     * above 0, as for an empty scheme.
     */
    public double getMaxAge() throws SQLException {
        double maxAge = 0.0;
        boolean assigned = false;
        synchronized (lockObj) {
            loadUnits();
            for (IGDUnitBase unit : units) {
                if (unit.getLage() > maxAge) {
                    maxAge = unit.getLage();
                    assigned = true;
                }
            }
            if (assigned) {
                return maxAge;
            } else {
                return 500.0;
            }
        }
    }

    public SBdb getDatabase() {
        return sbdb;
    }

    /**
     * Rejects a candidate that has the same sort entry as an existing unit, or the same name
     * ignoring case.
     */
    private void checkUnit(IGDUnitClass b) throws InvalidFieldException {
        synchronized (lockObj) {
            for (IGDUnitBase u : units) {
                if (u.getSortEntry().equals(b.getSortEntry())) {
                    throw new InvalidFieldException("Unit '" + u.getName() + "' already exists in scheme: " + name);
                } else if (b.getName().compareToIgnoreCase(u.getName()) == 0) {
                    throw new InvalidFieldException("Unit: '" + b.getName() + "' already exists in scheme as: "
                            + u.getName() + " in scheme: " + name);
                }
            }
        }
    }

    /**
     * Loads surfaces if needed and matches by surface ID.
     */
    public Surface getSurface(int id) throws SQLException {
        synchronized (lockObj) {
            for (Surface surface : getSurfaces()) {
                if (surface.getSurfaceID() == id) {
                    return surface;
                }
            }
        }
        return null;
    }

    /**
     * Finds a surface from a name that may or may not include the type text. With no type, the
     * type is parsed from the name (SB by default) and its text removed to give nameOnly. With a
     * type whose text is missing from the name, nameAndType appends it; otherwise the text is
     * removed to give nameOnly. A surface matches on the exact name or nameOnly with an equivalent
     * type, or on nameAndType with any type. Example: "Alpha" and a type whose text is "T" find
     * "Alpha" of an equivalent type, or "Alpha T".
     */
    public Surface getSurface(String name, Surface.SurfaceType type) throws SQLException {
        String nameOnly = "";
        String nameAndType = "";
        if (type == null) {
            type = Surface.SurfaceType.parseType(name, Surface.SurfaceType.SB);
            nameOnly = name.replace(type.toString(), "").trim();
        } else {
            if (!name.contains(type.toString())) {
                nameAndType = name + " " + type.toString();
            } else {
                nameOnly = name.replace(type.toString(), "").trim();
            }
        }
        synchronized (lockObj) {
            for (Surface surface : getSurfaces()) {
                if (surface.getName().equals(name) || surface.getName().equals(nameOnly)) {
                    if (Surface.SurfaceType.isEquivalent(surface.getType(), type)) {
                        return surface;
                    }
                }
                if (surface.getName().equals(nameAndType)) {
                    return surface;
                }
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive match that must be unique: a second match clears the result and null
     * is returned.
     */
    public Surface getSurface(String name) throws SQLException {
        Surface matcher = null;
        synchronized (lockObj) {
            for (Surface surface : getSurfaces()) {
                if (surface.getName().equals(name)) {
                    if (matcher != null) { // can't be unique match
                        matcher = null;
                        break;
                    } else {
                        matcher = surface;
                    }
                }
            }
        }
        return matcher;
    }

    /**
     * Looks up or creates the surface named after the unit followed by the type; for a type whose
     * text is T, unit "Alpha" gives "Alpha T". Returns 0 with a message when the unit ID is
     * unknown.
     */
    public int findSurfaceID(int unitID, Surface.SurfaceType type) throws SQLException, SBException {
        IGDUnit unit = findUnit(unitID);
        if (unit != null) {
            return findSurfaceID(unit.getName() + " " + type, type, true);
        }
        System.out.println("IGDScheme.getSurfaceID Attempt to get surface ID for unknown unit: " + unitID);
        return 0;
    }

    /**
     * Returns the ID of the first surface named unitName, or unitName plus a space and the type.
     * When none exists and create is set, a surface with the second form of the name is added
     * through addSurface. That only works for sequence schemes, and in a database it also needs
     * write permission. Its InvalidFieldException is rethrown as SBException. Returns 0 when
     * nothing is found and create is false.
     */
    public int findSurfaceID(String unitName, Surface.SurfaceType type, boolean create) throws SQLException, SBException {
        synchronized (lockObj) {
            for (Surface surface : getSurfaces()) {
                if (surface.getName().equals(unitName) || surface.getName().equals(unitName + " " + type)) {
                    return surface.getSurfaceID();
                }
            }
            if (create) {
                try {
                    final Surface.Builder b =  new Surface.Builder(sbdb);
                    Surface surface = addSurface(b.name(unitName + " " + type).type(type));
                    return surface.getSurfaceID();
                } catch (InvalidFieldException sb_ex) {
                    throw new SBException(sb_ex.getMessage());
                }
            }
        }
        return 0;
    }

    Date getUpdated() {
        return audit.updated;
    }

    /** Updates all units/surfaces from the database
     *
     * @param stmt      the open statement
     * @throws SBException natural
     * @throws SQLException natural
     */
    void refresh(Statement stmt) throws SQLException, SBException {
        // Asks the unit class that matches the type to bring the loaded units in line with the
        // database, then does the same for the surfaces; lists not yet loaded are skipped. A
        // non-null result is the changed item, and it is passed to observers. Finally clears the
        // flag set by linkInformal.
        if (units != null) {
            synchronized (lockObj) {
                IGDUnitBase notifier;
                if (igdType == 26) {
                    notifier = Chron.refresh(sbdb, schID, units, stmt);
                } else if (igdType == 2) {
                    notifier = LithostratUnit.refresh(sbdb, schID, units, stmt);
                } else {
                    notifier = IGDUnit.refresh(sbdb, schID, units, stmt);
                }
                if (notifier != null) { // any change
                    setChanged();
                    notifyObservers(notifier);
                }
            }
        }
        if (surfaces != null) {
            synchronized (lockObj) {
                Surface notifier = Surface.refresh(stmt, sbdb, schID, surfaces);
                if (notifier != null) { // any change
                    setChanged();
                    notifyObservers(notifier);
                }
            }
        }
        interpRefresh = false;
    }

    /**
     * Loads once, after loading the units first. In a workspace the list stays empty.
     */
    public void loadSurfaces() throws SQLException {
        if (surfaces != null) {
            return;
        }
        synchronized (lockObj) {
            loadUnits();
            surfaces = new LinkedList<>();
            if (sbdb != null && sbdb.isConnected()) {
                Surface.load(sbdb, schID, surfaces, this);
            }
        }
    }


    /** Checks the new unit (builder) for conflicts with the rest of the scheme
     *
     * @param builder   the new unit
     * @throws InvalidFieldException if conflicts with scheme units
     */
    public void checkNewUnit(IGDUnitBase.Builder builder) throws InvalidFieldException {
        // Checks the builder together with all current units; nothing is checked when the units
        // are not loaded.
        if (units == null) {
            return;
        }
        synchronized (lockObj) {
            List<IGDUnitClass> list = new LinkedList<>();
            list.addAll(units);
            list.add(builder);
            checkSchemeUnitsBase(list);
        }
    }

    /**
     * The unit being edited is left out by ID and the builder takes its place, so the builder is
     * not compared with its own old version. Example: editing unit 7 checks the builder against
     * every unit except 7.
     */
    public void checkUpdatedUnit(IGDUnitBase.Builder builder) throws InvalidFieldException {
        if (units == null) {
            return;
        }
        synchronized (lockObj) {
            List<IGDUnitClass> list = new LinkedList<>();
            for (IGDUnitBase unit : units) {
                if (builder.getOriginalID() != unit.getUnitID()) {
                    list.add(unit);
                }
            }
            list.add(builder);
            checkSchemeUnitsBase(list);
        }
    }

    /**
     * -1 asks for an automatically assigned ID.
     */
    public IGDUnitBase addUnit(IGDUnitBase.Builder builder) throws InvalidFieldException, SQLException, SBException {
        return addUnit(builder, -1);
    }

    /**
     * Rejects builders that edit an existing unit or come from another workspace, and a positive
     * workspaceUnitID must be unused. In a workspace the unit is built as NOTSTORED with that ID
     * or with the highest ID plus 1. In a database, write permission is needed and store supplies
     * the ID, so workspaceUnitID is ignored. The unit is then inserted in order under the lock and
     * the scheme is marked changed.
     */
    public IGDUnitBase addUnit(IGDUnitBase.Builder original, int workspaceUnitID) throws InvalidFieldException, SQLException, SBException {
        IGDUnitBase unit;
        if (original.getOriginalID() > 0) {
            throw new IllegalArgumentException("Attempt to update original unit in IGDScheme.addUnit");
        }
        if (original.getModel() != sbdb) {
            throw new IllegalArgumentException("Attempt to add unit to scheme from different workspace");
        }
        if (workspaceUnitID > 0) {
            // findUnitBase loads the units if needed.
            if (findUnitBase(workspaceUnitID) != null) {
                throw new IllegalArgumentException("Unit with ID " + workspaceUnitID + " already exists in scheme as " + findUnitBase(workspaceUnitID));
            }
        }
        checkNewUnit(original);
        if (!sbdb.isConnected()) {
            original.status(NOTSTORED);
            if (workspaceUnitID <= 0) {
                workspaceUnitID = getNewUnitID();
            }
            unit = original.build(workspaceUnitID, schID);
        } else {
            if (!canWrite(sbdb, null)) {
                throw new SBException(getDeniedReason(sbdb, "scheme (unit)", true));
            }
            unit = original.store(igdType, schID);
        }
        synchronized (lockObj) {
            IGDUnitBase.insert(unit, units);
        }
        setChanged();
        return unit;
    }

    /**
     * The unit must be in this scheme's list (contains uses equals). Its delete is called with no
     * statement, and it is then removed from the list.
     */
    public void deleteUnit(IGDUnitBase unit) throws SQLException {
        if (units == null) {
            throw new IllegalStateException("units null in IGDScheme.deleteUnit");
        }
        synchronized (lockObj) {
            if (!units.contains(unit)) {
                throw new IllegalStateException("Attempt to delete unit when not in scheme");
            }
            unit.delete(null);
            units.remove(unit);
        }
        setChanged();
    }

    /**
     * Same sequence as deleteUnit, applied to surfaces.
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

    /** Updates the unit in the database, recalculating units whose ages reference it
     *  and checking any child schemes for conflicts
     *
     * @param builder   the updated unit
     * @throws InvalidFieldException if conflicts with scheme units
     * @return          the updated unit (from database)
     */
    public IGDUnitBase updateUnit(IGDUnitBase.Builder builder) throws SQLException, InvalidFieldException, SBException {
        // The builder must point at one of this scheme's units. A rename to a name already used by
        // another IGDUnit is rejected. When the level or either age changes by more than 1e-7, the
        // scheme is checked with the referencing units recalculated, and child schemes are
        // checked, before anything is stored. Then changed boundary confidences are copied to
        // neighbours, the unit is stored, the ages of referencing units are updated in the
        // database, and intervals and child schemes are refreshed.
        if (units == null) {
            throw new IllegalStateException("units null in IGDScheme.updateUnit");
        }
        if (builder.getOriginalID() < 0) {
            throw new IllegalArgumentException("Attempt to update unit using builder with no original link");
        }
        if (findUnitBase(builder.getOriginalID()) == null) {
            throw new IllegalArgumentException("Scheme can only update its own units");
        }

        if (!canWrite(sbdb, null)) {
            throw new SBException(getDeniedReason(sbdb, "scheme (unit)", true));
        }
        IGDUnitBase unit;
        synchronized (lockObj) {
            // check whether name already exists in another place
            if (!findUnitBase(builder.getOriginalID()).getName().equals(builder.getName())) {
                if (findUnit(builder.getName()) != null) {
                    throw new InvalidFieldException("Cannot update unit: new name already exists in scheme");
                }
            }

            /* units whose ages reference this unit need their ages recalculated */
            ArrayList<IGDUnitBase> toUpdate = new ArrayList<>();
            IGDUnit.Builder b;
            LinkedList<IGDUnitClass> bases;

            IGDUnitBase original = findUnitBase(builder.getOriginalID());
            // Example: moving the top from 10.0 to 10.5 exceeds the tolerance and runs the checks
            // below, while a change of 1e-8 does not.
            if (builder.getHier() != original.getHier() || (Math.abs(builder.getUage() - original.getUage())) > 0.0000001 || (Math.abs(builder.getLage() - original.getLage())) > 0.0000001) {
                bases = new LinkedList<>();
                for (IGDUnitBase base : units) {
                    if (base == original) continue;
                    if (base instanceof IGDUnit) {
                        // A unit whose top or base age is taken from the edited unit gets a
                        // builder copy whose referenced age is recalculated from the new builder.
                        // The copy takes that unit's place in the check list, and the unit is kept
                        // in toUpdate for the database update below.
                        if (((IGDUnit) base).getAgeRef(true) == original.getUnitID() || ((IGDUnit) base).getAgeRef(false) == original.getUnitID()) {
                            b = (IGDUnit.Builder) IGDUnit.Builder.copyOf(base, sbdb);
                            for (boolean bool : new boolean[]{true, false}) {
                                if (b.getigdAge(bool).getRefID() == original.getUnitID()) {
                                    b.getigdAge(bool).calcAge(builder);
                                }
                            }
                            bases.add(b);
                            toUpdate.add(base);
                            continue;  // don't add original to bases!
                        }
                    }
                    bases.add(base);
                }
                // The builder stands in for the original, which was skipped above.
                bases.add(builder);
                checkSchemeUnitsBase(bases);  // throws exception if unit cannot fit in place

                /* the updated unit may be referenced by a child scheme, which may veto the change */
                checkChildSchemes(bases);
            }

/* If confidences have changed, copy them to the adjacent units at the same level */
            if (builder instanceof IGDUnit.Builder) {
                IGDUnit.Builder b1, b2;
                IGDUnit.Builder b3 = (IGDUnit.Builder)builder;
                IGDUnit o = (IGDUnit)original;  // o for ORIGINAL unit
                // A boundary's confidence is shared with the neighbour on the other side at the
                // same level. A changed top confidence goes to the lower boundary of the unit
                // whose base equals this top, and a changed base confidence to the upper boundary
                // of the unit whose top equals this base, within 1e-6. Example: a new top
                // confidence on unit 10-20 updates the base confidence of that level's unit 5-10.
                // The search stops once both neighbours are found.
                if (b3.getigdAge(true).getConfidence() != o.getConfidence(true) ||
                        b3.getigdAge(false).getConfidence() != o.getConfidence(false)) {
                    b1 = b2 = null;
                    for (IGDUnitBase unit1 : units) {
                        if (builder.getHier() == unit1.getHier()) {
                            if (b3.getigdAge(true).getConfidence() != o.getConfidence(true)) {
                                if ((Math.abs(builder.getUage() - unit1.getLage())) < 1E-6) {
                                    b1 = (IGDUnit.Builder) IGDUnitBase.Builder.copyOf(unit1, sbdb);
                                    b1.getigdAge(false).setConfidence(b3.getigdAge(true).getConfidence());
                                }
                            }
                            if (b3.getigdAge(false).getConfidence() != o.getConfidence(false)) {
                                if ((Math.abs(builder.getLage() - unit1.getUage())) < 1E-6) {
                                    b2 = (IGDUnit.Builder) IGDUnitBase.Builder.copyOf(unit1, sbdb);
                                    b2.getigdAge(true).setConfidence(b3.getigdAge(false).getConfidence());
                                }
                            }
                        }
                        if (b1 != null && b2 != null) {
                            break;
                        }
                    }
                    // The neighbour builders are stored before the edited unit. Either may be null
                    // when no neighbour was found or that side did not change.
                    for (IGDUnitBase.Builder confUpdate : new IGDUnit.Builder[]{b1, b2}) {
                        if (confUpdate != null) {
                            confUpdate.store(igdType, schID);
                        }
                    }
                }
            }
//  store updated unit
            unit = builder.store(igdType, schID);
/* if units are referenced, need to update age references */
            if (!toUpdate.isEmpty()) {
                try (Statement stmt = sbdb.getDatabase().createStatement()) {
                    for (IGDUnitBase base : toUpdate) {
                        if (base instanceof IGDUnit) {
                            ((IGDUnit) base).updateAges((IGDUnit) original, stmt);
                        }
                    }
                }
            }
            setChanged();
            // Type 26 schemes skip the interval refresh; only types 3 and 10 pass the change on to
            // child schemes.
            if (igdType != 26) {
                sbdb.refreshIntervals(this); // notify database
            }
            if (igdType == 3 || igdType == 10) {
                updateChildren();
            }
        }
        return unit;
    }

    /**
     * A rename or retype is rejected when another surface already answers to the new name and type
     * through getSurface(name, type). Permission is checked only after that. The stored surface is
     * returned, and the in-memory list is not changed here.
     */
    public Surface updateSurface(Surface.Builder builder) throws SQLException, InvalidFieldException, SBException {
        if (surfaces == null) {
            throw new IllegalStateException("surfaces null in IGDScheme.updateSurface");
        }
        if (builder.getOriginalID() < 0) {
            throw new IllegalArgumentException("Attempt to update surface using builder with no original link");
        }
        Surface orig;
        if ((orig = findSurface(builder.getOriginalID())) == null) {
            throw new IllegalArgumentException("Scheme can only update its own surfaces");
        }

        if (!orig.getName().equals(builder.getName()) || orig.getType() != builder.getType()) {
            if (getSurface(builder.getName(), builder.getType()) != null) {
                throw new InvalidFieldException("Cannot update surface: new name/type combination already exists in scheme");
            }
        }
        if (!canWrite(sbdb, null)) {
            throw new SBException(getDeniedReason(sbdb, "scheme (surface)", true));
        }
        Surface surface = builder.store(schID);
        setChanged();
        return surface;
    }

    /**
     * Looks up the name ignoring case; returns null when the match is a lithostrat unit or there
     * is no match.
     */
    public IGDUnit findUnit(String unitName) throws SQLException {
        IGDUnitBase found = findUnitBase(unitName);
        if (found != null && found instanceof IGDUnit) {
            return (IGDUnit)found;
        }
        return null;
    }

    /** For either IGDUnit or LithoStratUnit, return the IGDUnitBase matching the name (non null)
     *
     * @param unitName the case-insens unit name
     * @return  the Unit (if any)
     * @throws SQLException if units needs loading and db not available
     */
    public IGDUnitBase findUnitBase(String unitName) throws SQLException {
        // Returns the first unit in list order whose name equals unitName ignoring case.
        loadUnits();

        synchronized (lockObj) {
            for (IGDUnitBase unit : units) {
                if (unit.getName().equalsIgnoreCase(unitName)) {
                    return unit;
                }
            }
        }
        return null;
    }

    /** Returns the Surface at the specified age (tolerance 0.001Ma) and type or
     * synonym where possible (SB/CC) if it exists within the scheme.
     *
     * @param age   the age
     * @param type  the type as per Surface.SurfaceType
     * @return  the Surface if found, else null
     */
    public Surface findSurface(double age, Surface.SurfaceType type) throws SBException, SQLException {
        // Loads the surfaces, then returns the first surface within 0.001 of the age whose type
        // equals type, or where both types are SB or CC according to isSBorCC.
        getSurfaces();
        synchronized (lockObj) {
            for (Surface surface : surfaces) {
                if (Math.abs(surface.getAge() - age) < 0.001) {
                    if (surface.getType() == type) {
                        return surface;
                    } else if (Surface.SurfaceType.isSBorCC(surface.getType()) && Surface.SurfaceType.isSBorCC(type)) {
                        return surface;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The match is cast to IGDUnit.
     */
    public IGDUnit findUnit(int id) throws SQLException {
      IGDUnitBase base = findUnitBase(id);
      if (base!=null) {
          return (IGDUnit)base;
      }
      return null;
    }

    /**
     * ID 0 means no unit and returns null without loading.
     */
    public IGDUnitBase findUnitBase(int unitID) throws SQLException {
        if (unitID == 0)
            return null;
        loadUnits();

        synchronized (lockObj) {
            for (IGDUnitBase unit : units) {
                if (unit.getUnitID() == unitID) {
                    return unit;
                }
            }
        }
        return null;
    }

    /**
     * ID 0 means no surface and returns null without loading.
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
        }
        return null;
    }

    /**
     * Matches at the lower boundary, and a zero age gives null.
     */
    public IGDUnit findUnit(double age) throws SBException, SQLException {
        return findUnit(age, false, true);
    }

    /** Find unit by age
     *
     * @param age the age
     * @param upper whether upper at the boundary is matched
     * @param ignoreZero whether zero age should be ignored (return null)
     * @return the Unit or null if none found
     */
    public IGDUnit findUnit(double age, boolean upper, boolean ignoreZero) throws SQLException {
        // Loads the units first. Every unit is tested and the last match in list order is kept, so
        // with nested levels the result depends on list order. With upper the range is [top,
        // base); otherwise it is (top, base]. Example: units A 0-10 and B 10-20: age 10 gives B
        // with upper and A without it. The match is cast to IGDUnit.
        loadUnits();
        if (age < SMALL && ignoreZero) {
            return null;
        }
        IGDUnitBase match = null;
        synchronized (lockObj) {
            for (IGDUnitBase unit : units) {
                if (upper) {
                    if (age >= unit.getUage()) {
                        if (age < unit.getLage()) {
                            match = unit;
                        }
                    }
                } else {
                    if (age > unit.getUage()) {
                        if (age <= unit.getLage()) {
                            match = unit;
                        }
                    }
                }
            }
        }
        return (IGDUnit)match;
    }

    /** Find matching units to supplied unit, based on the BoundaryType and
     *  the full scheme.
     *
     *  This should (only) be used for non-lithostrat (non-area).
     *
     * @param baseUnit  the supplied (existing) unit
     * @param bndType   the BoundaryType to be compared
     * @return  list of IGDUnits that match the passed BoundaryType
     */
    public Collection<IGDUnit> findMatchingUnits(IGDUnitBase baseUnit, IGDIntervalZone.BoundaryType bndType)
            throws SQLException {
        // Collects other units whose top (for TOP) or base (otherwise) is within 0.001 of the same
        // boundary of the given unit. Returns an empty set when the unit is null, is not in this
        // scheme, is not an IGDUnit or has no ages, and skips units without ages. Every unit is
        // cast to IGDUnit.
        loadUnits();
        HashSet<IGDUnit> matches = new HashSet<>();
        if (baseUnit == null || !units.contains(baseUnit) || !(baseUnit instanceof IGDUnit)) {
            return matches;
        }
        if (!((IGDUnit)baseUnit).hasAges()) {
            return matches;
        }
        synchronized (lockObj) {
            for (IGDUnitBase u : units) {
                if (u == baseUnit) {
                    continue;  // don't add self, which may be a non-unique unit
                }
                if (!((IGDUnit)u).hasAges()) {
                    continue;
                }
                if (Math.abs(((bndType == IGDIntervalZone.BoundaryType.TOP) ? baseUnit.getUage() : baseUnit.getLage())
                        - ((bndType == IGDIntervalZone.BoundaryType.TOP) ? u.getUage() : u.getLage())) < 0.001) {
                    matches.add((IGDUnit)u);
                }
            }
        }
        return matches;
    }

    /**
     * Builder version of findUnit(age, upper, ignoreZero) with ignoreZero applied: ages below
     * SMALL return null, and the last match wins.
     */
    public static IGDUnitBase.Builder findUnit(LinkedList<IGDUnitBase.Builder> list, double age, boolean upper) {
        if (age < SMALL) {
            return null;
        }
        IGDUnitBase.Builder match = null;

        for (IGDUnitBase.Builder unit : list) {
            if (upper) {
                if (age >= unit.getUage()) {
                    if (age < unit.getLage()) {
                        match = unit;
                    }
                }
            } else {
                if (age > unit.getUage()) {
                    if (age <= unit.getLage()) {
                        match = unit;
                    }
                }
            }
        }
        return match;
    }

    /**
     * Status of the linked database scheme, or null when there is no link.
     */
    public Color getDbStatus() {
        return (link != null) ? link.status : null;
    }

    public String dbStatusString() {
        return (link != null) ? link.statusString() : null;
    }

    /**
     * Resolves UNKNOWN on first use: a named scheme with an ID is STORED and a named one without
     * an ID is NOTSTORED, while an unnamed scheme stays UNKNOWN.
     */
    public Color getStatus() {
        if (status == UNKNOWN && name.length() > 0) {
            if (schID != 0) {
                status = STORED;
            } else {
                status = NOTSTORED;
            }
        }
        return status;
    }

    /**
     * Loads once. The list is set to empty before the connection test, so a workspace keeps an
     * empty list and later calls return at once. When parentID is positive, the parent scheme is
     * fetched so that unit ages referencing its units can be computed. Types other than 2, 3, 4,
     * 10 and 26 throw IllegalStateException, and the empty list stays in place.
     */
    public void loadUnits() throws SQLException {
        if (units != null) {
            return;
        }
        units = new LinkedList<>();
        if (!sbdb.isConnected()) {
            return;
        }
        synchronized (lockObj) {
            IGDScheme parentScheme = null;
            if (parentID > 0) {
                parentScheme = sbdb.getIGDScheme(parentID);
            }
            switch (igdType) {
                case 2:
                    LithostratUnit.loadAll(sbdb, schID, units);
                    break;
                case 3:
                case 4:
                case 10:
                    IGDUnit.loadAll(sbdb, schID, igdType, units, parentScheme);
                    break;
                case 26:
                    Chron.loadAll(sbdb, schID, igdType, units);
                    break;
                default:
                    throw new IllegalStateException("Illegal IGD Type for IGDScheme: " + igdType);
            }
                        /* if necessary, recalculate referenced ages */
            for (IGDUnitBase unit : units) {
                if (unit instanceof IGDUnit) {
                    ((IGDUnit) unit).calcAges(parentScheme, this, null);
                }
            }
        }
    }

    /**
     * Finds the builder that edits the unit with this ID; null marks a unit with no builder, which
     * update removes.
     */
    private static IGDUnitBase.Builder findBuilder(List<IGDUnitBase.Builder> list, int originalID) {
        for (IGDUnitBase.Builder b : list) {
            if (b.getOriginalID() == originalID) {
                return b;
            }
        }
        return null;
    }

    /**
     * Same lookup for surface builders. The argument order is swapped because both overloads would
     * otherwise erase to the same (List, int) signature.
     */
    private static Surface.Builder findBuilder(int originalID, List<Surface.Builder> list) {
        for (Surface.Builder b : list) {
            if (b.getOriginalID() == originalID) {
                return b;
            }
        }
        return null;
    }

    /**
     * Decides whether units missing from the builder list may be removed: false as soon as one of
     * them is still the upper or lower zone of an interval row. Workspaces and type 26 schemes
     * return true without a query. A unit counts as kept when some builder's original ID equals
     * its ID.
     */
    public boolean checkDeletedUnits(List<IGDUnitBase.Builder> list) throws SQLException {
        if (!sbdb.isConnected() || igdType == 26) {
            return true;
        }
        synchronized (lockObj) {
            String sql;
            try (Statement stmt = sbdb.getDatabase().createStatement()){
                for (IGDUnitBase base : units) {
                    boolean deleted = true;

                    for (IGDUnitBase.Builder builder : list) {
                        if (builder.getOriginalID() == base.getUnitID()) {
                            deleted = false;
                            break;
                        }
                    }
                    if (deleted) {
/* check whether any interval still references the deleted unit */
                        sql = "SELECT top_id FROM " + sbdb.DBTableName((igdType == 2) ? "IGD_LSTRAT" : "IGD")
                                + " WHERE sch_id=" + schID + " AND (upp_zone=" + base.getUnitID() + " OR low_zone=" + base.getUnitID() + ")";
                        ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                        if (rs.next()) {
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
     * For each unit, drops a link that points outside the linked scheme or to a unit no longer
     * there, then relinks unlinked units. Non-lithostrat units link to the unit of the same name
     * ignoring case, or to none. Lithostrat units narrow the candidates step by step: by name,
     * then by name and level, then by equal sort entry.
     */
    public void linkUnits() throws SQLException {
        if (link == null) {
            return;
        }
        for (IGDUnitBase unit : getUnitBases()) {
            boolean lstrat = (igdType == 2);
            if (unit.getLink() != null) {
                if (unit.getLink().getSchID() != link.getID() ||
                        link.findUnitBase(unit.getLink().getUnitID()) == null) {
                    unit.setLink(null, null); // reset link
                }
            }
            if (unit.getLink() == null) {
                if (!lstrat) {
                    unit.setLink(link.findUnitBase(unit.getName()), null);
                } else {
                    loadUnits();
                    List<IGDUnitBase> matches = new LinkedList<>();
                    int it = 0; // iteration
                    boolean terminate = false;
                    search:
                    while (unit.getLink() == null && it < 3) {
                        matches.clear();
                        for (IGDUnitBase u : link.units) {
                            switch (it) {
                                case 0: // only name match
                                    if (u.getName().equalsIgnoreCase(unit.getName())) {
                                        matches.add(u);
                                    }
                                    break;
                                case 1: // name and Hier
                                    if (u.getName().equalsIgnoreCase(unit.getName())
                                            && u.getHier() == unit.getHier()) {
                                        matches.add(u);
                                    }
                                    break;
                                case 2: // same sort entry
                                    if (u.getSortEntry().equals(unit.getSortEntry())) {
                                        matches.add(u);
                                    }
                                    break;
                                default: // ignore
                            }
                        }
                        if (terminate) { // terminating in error
                            break;
                        }
                        if (matches.size() == 1) {
                            unit.setLink(matches.get(0), null);
                            break;
                        } else if (matches.isEmpty()) {
                            switch (it) {
                                case 0:
                                    break search; // cannot decrement, so stop searching
                                case 1:
                                case 2:
                                    it--;
                                    terminate = true;
                                    continue;
                                default:
                            }
                        }
                        it++;
                    }
                    // Among the remaining candidates, one with an equal area is preferred;
                    // otherwise the first is taken.
                    if (unit.getLink() == null && !matches.isEmpty()) {  // try matching area
                        for (IGDUnitBase match : matches) {
                            if (((LithostratUnit)unit).getArea().equals(((LithostratUnit)match).getArea())) {
                                unit.setLink(match, null);
                                break;
                            }
                        }
                        if (unit.getLink() == null) {
                            unit.setLink(matches.get(0), null);  // use first unit..
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears links that point outside the linked scheme or to a surface no longer there, then
     * links unlinked surfaces by name and type through the linked scheme's getSurface(name, type),
     * which may give null.
     */
    public void linkSurfaces() throws SQLException {
        if (link == null) {
            return;
        }
        for (Surface surface : getSurfacesX()) {
            if (surface.getLink() != null) {
                if (surface.getLink().getSchID() != link.getID() ||
                        link.findSurface(surface.getLink().getSurfaceID()) == null) {
                    surface.setLink(null);
                }
            }
            if (surface.getLink() == null) {
                surface.setLink(link.getSurface(surface.getName(), surface.getType()));
            }
        }
    }

    public String statusString() {
        return toString();
    }

    public String toString() {
        return name;
    }

    public String getName() {
        return name;
    }

    /** Returns a list of schemes with their details but without units or surfaces loaded
     *
     * @param sbdb  the local database
     * @param type  the scheme type (may be 0 if all schemes are to be retrieved)
     * @return      The list of IGDScheme. Null if not connected to database
     */
    static List<IGDScheme> getSchemes(SBdb sbdb, int type) throws SQLException {
        // Reads the scheme rows, optionally of one type, ordered by name, and builds detail-only
        // schemes: ID, parent, audit and acm set, units and surfaces null so they load on first
        // use, and status STORED. A type 4 row without a discipline fails the constructor; an
        // error is shown and the scheme is rebuilt with MICRO. Any other constructor failure is
        // rethrown. Returns null in a workspace.
        if (!sbdb.isConnected()) {
            return null;
        }
        int schID;
        List schemes = new LinkedList<>();

        String sql = "SELECT sch_id,igd_type,disc_id,sqtype,name,parent," + Audit.sqlFieldString() + ",acm FROM " + sbdb.DBTableName("IGD_SCH");
        if (type > 0) {
            sql += " WHERE igd_type=" + type;
        }
        sql += " ORDER BY name";
        try (Statement stmt = sbdb.getDatabase().createStatement()){
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                schID = rs.getInt("sch_id");
                // The type parameter is reused to hold each row's type.
                type = rs.getInt("igd_type");
                char discID = SB.getDBChar(rs, "disc_id");
                char sqType = SB.getDBChar(rs, "sqtype");
                String name = rs.getString("name");
                int parentID = rs.getInt("parent");
                IGDScheme scheme = null;
                try {
                    scheme = new IGDScheme(sbdb, type, name, Discipline.getDisc(discID), SequenceType.get(sqType), 0);
                } catch (IllegalArgumentException iae) {
                    if (type == 4 && Discipline.getDisc(discID) == null) {
                        /* if scheme is biozone but no discipline not yet set...*/
                        StackError.showStackError("Error loading scheme", new SBException(iae.getMessage() +
                                "\n Discipline reset to 'Micro'. You must open and save this scheme."));
                        scheme = new IGDScheme(sbdb, type, name, (type == 4) ?
                                Discipline.MICRO : null, SequenceType.get(sqType), 0);
                    } else {
                        throw iae;
                    }
                }

                scheme.schID = schID;
                scheme.parentID = parentID;
                scheme.audit = new Audit(rs);
                scheme.setAcm(rs.getInt("acm"));

                scheme.units = null;  // load on demand only
                scheme.surfaces = null; // load on demand only
                scheme.status = STORED;
                schemes.add(scheme);
            }
        }
        return schemes;
    }

    /** Constructor for general scheme class
     *
     * @param sbdb  the database
     * @param schID the scheme ID
     * @throws SQLException if db fails
     * @throws SBException if the scheme is not found
     */
    IGDScheme(SBdb sbdb, int schID) throws SQLException, SBException {
        // Reads one scheme row into a detail-only object. units and surfaces keep their null
        // initial values so they load on demand. Throws SBException when no row has this ID.
        super("IGD_SCH", "SCH_ID", false);
        String sql = "SELECT name,igd_type,disc_id,sqtype,parent," + Audit.sqlFieldString() + ",acm FROM " + sbdb.DBTableName("IGD_SCH") + " WHERE sch_id=" + schID;
        try (Statement stmt = sbdb.getDatabase().createStatement()){
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (!rs.next()) {
                throw new SBException("Scheme with ID=" + schID + ", not found in database");
            }
            this.sbdb = sbdb;
            name = rs.getString("name");
            igdType = rs.getInt("igd_type");
            discID = Discipline.getDisc(SB.getDBChar(rs, "disc_id"));
            sqType = SequenceType.get(SB.getDBChar(rs, "sqtype"));
            parentID = rs.getInt("parent");
            this.schID = schID;
            audit = new Audit(rs);
            setAcm(rs.getInt("acm"));
        }
    }


    /** Static method to load a scheme's details, or refresh the details of an existing scheme
     *
     * @param db  the database
     * @param schID the ID of the scheme to load
     * @param scheme    if not null, the scheme whose details will be refreshed
     * @throws SQLException service
     * @throws SBException service
     * @return      the scheme
     */
    static IGDScheme load(SBdb db, int schID, IGDScheme scheme) throws SQLException, SBException {
        // Reads the row again each time. For an existing scheme only the name, discipline,
        // sequence type, parent, audit and acm are replaced, so its loaded units, surfaces, link
        // and status are kept.
        if (scheme != null && scheme.getSchID() != schID) {
            throw new IllegalArgumentException("Attempt to refresh scheme using different ID");
        }
        IGDScheme temp = new IGDScheme(db, schID);
        if (scheme != null) {
            scheme.name = temp.name;
            scheme.discID = temp.discID;
            scheme.sqType = temp.sqType;
            scheme.parentID = temp.parentID;
            scheme.audit = new Audit(temp.audit);
            scheme.setAcm(temp.getAcm());
        } else {
            scheme = temp;
        }
        return scheme;
    }

    /** Checks for missing names or duplicate names and ages in the scheme surfaces
     *
     * @throws SBException if problem
     */
    public void checkSurfaces() throws SBException {
        // Every pair is compared in both orders. Names must be present and distinct ignoring case,
        // and two surfaces may not share an age within 1e-5 when the second one's age is positive.
        // Example: surfaces at 5.000001 and 5.000005 clash. The surfaces must be loaded.
        synchronized (lockObj) {
            for (Surface surface1 : surfaces) {
                if (surface1.getName() == null || surface1.getName().length() == 0) {
                    throw new SBException("Surface name missing");
                }
                for (Surface surface2 : surfaces) {
                    if (surface2 != surface1) {
                        if (surface2.getName().equalsIgnoreCase(surface1.getName())) {
                            throw new SBException("Duplicate surface name: " + surface2.getName());
                        }
                        if (surface2.getAge() > 0) {
                            if (Math.abs(surface2.getAge() - surface1.getAge()) < 0.00001) {
                                throw new SBException("Duplicate ages in surfaces: " + surface2.getName() + " / " + surface1.getName());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the scheme's contents in the database from builders. Units and surfaces are stored,
     * the scheme row is updated when a detail changes, units and surfaces without a builder are
     * deleted, and the in-memory lists and details are swapped for the new ones. Needs write
     * permission; child schemes are recalculated at the end.
     */
    public void update(List<IGDUnitBase.Builder> builders, List<Surface.Builder> surfBuilders, String name, Discipline discID, SequenceType sqType, int parentID) throws SQLException, SBException {
        IGDUnitBase base;
        try (Statement stmt = sbdb.getDatabase().createStatement()){
            if (!canWrite(sbdb, stmt)) {
                throw new SBException(getDeniedReason(sbdb, "scheme", true));
            }
            Audit temp = new Audit(audit);
            LinkedList<IGDUnitBase> newUnits = new LinkedList<>();

// NB : units must be sorted by hierarchy so that references from lower levels
// are correct in the database!
            Collections.sort(builders, new UnitHierComparator());

/* store units and replace references to stored builders with the stored units */
            for (IGDUnitBase.Builder builder : builders) {
                // After each store, any other builder whose upper or lower age reference is this
                // builder is pointed at the stored unit instead, so it is stored with the real
                // unit. checkSchemeUnits requires a builder reference to point at a lower
                // hierarchy number, which the sort stores first.
                base = builder.store(igdType, schID);
                newUnits.add(base);
                for (IGDUnitBase.Builder b2 : builders) {
                    if (b2 != builder && b2 instanceof IGDUnit.Builder) {
                        if (((IGDUnit.Builder)b2).u_age_ref == builder) {
                            ((IGDUnit.Builder)b2).u_age_ref = base;
                        }
                        if (((IGDUnit.Builder)b2).l_age_ref == builder) {
                            ((IGDUnit.Builder)b2).l_age_ref = base;
                        }
                    }
                }
            }
            // Collections.sort uses the units' natural ordering.
            Collections.sort(newUnits);

/* Do it all again for Surfaces... */
            LinkedList<Surface> newSurfaces = null;
            // Non-sequence schemes end up with a null surfaces list, which loadSurfaces would then
            // fill on demand.
            if (isSequence()) {
                newSurfaces = new LinkedList<>();
                for (Surface.Builder builder : surfBuilders) {
                    newSurfaces.add(builder.store(schID));
                }
                Collections.sort(newSurfaces);
            }

            // The scheme row is written only when a detail differs, and the audit copy temp is
            // updated in the same statement.
            if (!name.equals(this.name) || sqType != getSqType() || discID != this.discID || this.parentID != parentID) {
                String sql = "UPDATE " + sbdb.DBTableName("IGD_SCH") + " set name=" + SB.DBString(name)
                        + ",sqtype=" + SB.DBChar(SequenceType.getChar(sqType))
                        + ",disc_id=" + SB.DBChar(Discipline.getChar(discID))
                        + ",parent=" + ((parentID > 0) ? parentID : "NULL")
                        + "," + temp.sqlUpdate(sbdb, stmt, false)
                        + " WHERE sch_id=" + schID;
                stmt.executeUpdate(sbdb.modQuery(sql));
            }

            synchronized (lockObj) {
// delete any removed units
                Iterator<IGDUnitBase> itr = units.iterator();
                while (itr.hasNext()) {
                    IGDUnitBase unit = itr.next();
                    // A unit whose ID is not the original ID of any builder has been dropped by
                    // the caller, so it is deleted with the shared statement.
                    if (findBuilder(builders, unit.getUnitID()) == null) {
                        unit.delete(stmt);
                        itr.remove();
                    }
                }
// delete any removed surfaces
                if (isSequence()) {
                    Iterator<Surface> itrS = surfaces.iterator();
                    while (itrS.hasNext()) {
                        Surface surface = itrS.next();
                        if (findBuilder(surface.getSurfaceID(), surfBuilders) == null) {
                            surface.delete(stmt);
                            itrS.remove();
                        }
                    }
                }
            }
            // Swapped in after the deletions; the deleted units were removed from the old lists,
            // which are then discarded.
            units = newUnits;
            surfaces = newSurfaces;
            this.name = name;
            this.sqType = sqType;
            this.discID = discID;
            this.parentID = parentID;
            audit = temp;
            // Sequence schemes skip the interval refresh.
            if (!isSequence()) {
                sbdb.refreshIntervals(this);
            }
        }
        updateChildren();
        setChanged();
    }

    /** Recalculates the referenced ages of the units in the child schemes of this scheme,
     *  recursing through child sequence schemes
     *
     * @throws SQLException For natural reasons
     */
    private void updateChildren() throws SQLException {
        // Each child scheme (one whose parent is this scheme), except type 26, loads its units and
        // recalculates their referenced ages against this scheme. The units go in hierarchy order,
        // using one statement that is closed afterwards. Sequence children then pass the change on
        // to their own children, so the update runs down the whole tree of sequence schemes.
        Collection<Integer>[]  parentOccs = getParentOccs();
        for (Integer id : parentOccs[0]) { // first get relationships with other schemes
            IGDScheme childScheme = sbdb.getIGDScheme(id);
            if (childScheme.getIGDType() != 26) {
                synchronized (childScheme.lockObj) {
                    childScheme.loadUnits(); // make sure units are loaded
                    Statement stmt = sbdb.getDatabase().createStatement();
                    List<IGDUnitClass> list = new LinkedList<>(childScheme.units);
                    Collections.sort(list, new UnitHierComparator());
                    try {
                        for (IGDUnitClass u : list) {
                            IGDUnit unit = (IGDUnit) u;
                            unit.calcAges(this, childScheme, stmt);
                        }
                    } finally {
                        stmt.close();
                    }
                    if (childScheme.isSequence()) {
                        childScheme.updateChildren();
                    }
                }
            }
        }
    }

    /* Returns occurance of scheme in database
     *  for deleting
     * */
    public int getNoccs() throws SQLException {
        // Counts how often the scheme is used: picks on its surfaces for type 10, and interval
        // rows with its ID for other types (the lithostrat table for type 2). Type 26 gives 0
        // without a query.
        if (igdType == 26) {
            return 0;
        }
        String sql;
        if (igdType == 10) {
            sql = "SELECT count(s.surface_id) as nOcc FROM " + sbdb.DBTableName("SURFACE") + " s, "
                    + sbdb.DBTableName("SQPICK") + " p WHERE p.surface_id=s.surface_id AND s.sch_id=" + schID;
        } else {
            sql = "SELECT count(sch_id) as nOcc FROM " + sbdb.DBTableName((igdType == 2) ?
                    "IGD_LSTRAT" : "IGD") + " WHERE sch_id=" + schID;
        }
        try (Statement stmt = sbdb.getDatabase().createStatement()){
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            int nOccs = 0;
            if (rs.next()) {
                nOccs = rs.getInt("nOcc");
            }
            return nOccs;
        }
    }

    /**
     * Lists the distinct wells that use the scheme as "well name (code)", ordered by name. For
     * type 10 the wells come from picks and get a "Picks: " prefix.
     */
    public List<String> getOccs() throws SQLException {
        if (igdType == 26) {
            assert false;
            return null;
        }
        List<String> occs = new ArrayList();
        String sql;
        try (Statement stmt = sbdb.getDatabase().createStatement()){
            if (igdType != 10) {
                sql = "SELECT DISTINCT v.well_id,w.well_name,v.well_code FROM " + sbdb.DBTableName((igdType == 2) ?
                        "IGD_LSTRAT" : "IGD") + " i," + sbdb.DBTableName("WELL_IDENT") + " v," + sbdb.DBTableName("WELLS") + " w WHERE i.sch_id="
                        + schID + " AND i.well_id=v.well_id AND v.well_code=w.well_code ORDER BY well_name";
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                while (rs.next()) {
                    int wellID = rs.getInt("well_id");
                    occs.add(((igdType == 10) ? "Intervals: " : "") + rs.getString("well_name") + " (" + rs.getString("well_code") + ")");
                }
            }
            if (igdType == 10) {
                sql = "SELECT DISTINCT v.well_id,w.well_name,v.well_code FROM " + sbdb.DBTableName("SQPICK") + " i,"
                        + sbdb.DBTableName("SURFACE") + " s," + sbdb.DBTableName("WELL_IDENT") + " v,"
                        + sbdb.DBTableName("WELLS") + " w WHERE i.surface_id=s.surface_id AND s.sch_id=" + schID
                        + " AND i.well_id=v.well_id AND v.well_code=w.well_code ORDER BY well_name";
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                while (rs.next()) {
                    int wellID = rs.getInt("well_id");
                    occs.add("Picks: " + rs.getString("well_name") + " (" + rs.getString("well_code") + ")");
                }
            }
        }
        return occs;
    }

    /** Returns the number of reports using this as a header scheme
     *
     * @return          The number of IGD_HDR occurances
     * @throws          SQLException for natural reasons
     */
    public int getNHdrOccs() throws SQLException {
        // Counts the header rows that name this scheme; type 26 returns 0.
        if (igdType == 26) {
            assert false;
            return 0;
        }
        String sql = "SELECT count(sch_id) as nOcc FROM " + sbdb.DBTableName("IGD_HDR")
                            + " WHERE sch_id=" + schID;
        try (Statement stmt = sbdb.getDatabase().createStatement()){
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            int nOccs = 0;
            if (rs.next()) {
                nOccs = rs.getInt("nOcc");
            }
            return nOccs;
        }
    }

    /*
     Returns occurances of scheme in another scheme, or scheme relationship, or a calibration curve
     *  for deleting
     * */
    public Collection<Integer>[]  getParentOccs() throws SQLException {
        // Returns three ID sets: [0] schemes that name this one as parent, excluding itself; [1]
        // composite standards with this parent; [2] age curves that use this scheme. The three
        // queries share one statement, and each result is read fully before the next query closes
        // it.
        Collection<Integer>[]  arr = new HashSet[3];
        try (Statement stmt = sbdb.getDatabase().createStatement()){

// first get the relationships with other schemes
            String sql = "SELECT sch_id FROM " + sbdb.DBTableName("IGD_SCH") + " WHERE parent=" + schID + " AND sch_id<>" + schID;
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            Set<Integer> set = new HashSet<>();
            while (rs.next()) {
                set.add(rs.getInt("sch_id"));
            }
            arr[0] = set;

/* then get the composite standards */
            sql = "SELECT std_id FROM " + sbdb.DBTableName("CMPSTD") + " WHERE parent=" + schID;
            ResultSet rs2 = stmt.executeQuery(sbdb.modQuery(sql));
            Set<Integer> set2 = new HashSet<>();
            while (rs2.next()) {
                set2.add(rs2.getInt("std_id"));
            }
            arr[1] = set2;

//then get the age curves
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

    /** Loads list of Wells that this scheme occurs in
     *  Picks from 'sequence' scheme are included in well occurrences
     * @return          List of occurances
     * @throws          SQLException for natural reasons
     * @throws SBException if cannot access well
     */
    public List<Well> getWellOccs() throws SQLException, SBException {
        // Selects wells as getOccs does but returns Well objects. Wells the caller may not access
        // are skipped with a message.
        if (igdType == 26) {
            assert false;
            return null;
        }
        String  sql;
        if (igdType != 10) {
            sql = "SELECT DISTINCT v.well_id,w.well_name FROM " + sbdb.DBTableName((igdType == 2) ?
                    "IGD_LSTRAT" : "IGD") + " i," + sbdb.DBTableName("WELL_IDENT") + " v," + sbdb.DBTableName("WELLS") + " w WHERE i.sch_id="
                    + schID + " AND i.well_id=v.well_id AND v.well_code=w.well_code ORDER BY well_name";
        } else { // get well picks
            sql = "SELECT DISTINCT v.well_id,w.well_name,v.well_code FROM " + sbdb.DBTableName("SQPICK") + " i,"
                    + sbdb.DBTableName("SURFACE") + " s," + sbdb.DBTableName("WELL_IDENT") + " v,"
                    + sbdb.DBTableName("WELLS") +" w WHERE i.surface_id=s.surface_id AND s.sch_id=" + schID
                    + " AND i.well_id=v.well_id AND v.well_code=w.well_code ORDER BY well_name";
        }
        List<Well> occs;
        try (Statement stmt = sbdb.getDatabase().createStatement()){
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            occs = new ArrayList();
            while (rs.next()) {
                int wellID = rs.getInt("well_id");
                try {
                    occs.add(sbdb.getWell(wellID));
                } catch (SBException sb_ex) {
                    System.out.println("No permission to access well with ID: " + wellID + " Exception: " + sb_ex.getMessage());
                }
            }
        }
        return occs;
    }

    /** Returns WellInterps in the Well that use this scheme
     *  Picks from 'sequence' scheme are included in interpretations
     * @return          List of occurances
     * @throws          SQLException for natural reasons
     * @throws SBException for natural reasons
     */
    public List getWellInterps(Well well) throws SQLException, SBException {
        // Collects the given well's interpretations that use this scheme, through picks for type
        // 10 and through interval rows otherwise. Each ID is passed through getInterp and then the
        // well's getAddInterp, after the well's interpretations are loaded.
        if (igdType == 26) {
            assert false;
            return null;
        }
        String  sql;
        if (igdType == 10) {
            sql = "SELECT DISTINCT i.interp_id FROM " + sbdb.DBTableName("SQPICK") + " i,"
                        + sbdb.DBTableName("SURFACE") + " s WHERE i.surface_id=s.surface_id AND s.sch_id=" + schID
                        + " AND i.well_id=" + well.getWellID();
        } else {
            sql = "SELECT DISTINCT i.interp_id FROM " + sbdb.DBTableName((igdType == 2) ?
                    "IGD_LSTRAT" : "IGD") + " i WHERE i.sch_id=" + schID + " AND i.well_id=" + well.getWellID();
        }
        List occs;
        try (Statement stmt = sbdb.getDatabase().createStatement()){
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            occs = new ArrayList();
            boolean hasDefaultInterp = false;
            well.loadInterps();

            while (rs.next()) {
                int interpID = rs.getInt("interp_id");
                if (interpID > 0 || !hasDefaultInterp) { // ignore non-positive IDs once the default interp has been added
                    occs.add(well.getAddInterp(sbdb.getInterp(interpID)));
                    if (interpID == 0) {
                        hasDefaultInterp = true;
                    }
                }
            }
        }
        return occs;
    }


    /**
     * Inserts the scheme with the next control ID when it has none; otherwise updates the name,
     * sequence type, discipline, parent and audit. A parent of 0 or less is written as NULL. Needs
     * write permission. The update branch reads sqType directly, so it needs a sequence type.
     */
    public final void storeDetails() throws SQLException, SBException {
        try (Statement stmt = sbdb.getDatabase().createStatement()){
            if (!canWrite(sbdb, stmt)) {
                throw new SBException(getDeniedReason(sbdb, "scheme", true));
            }
            String sql;
            if (schID <= 0) { // store new scheme
                schID = sbdb.nextControl("IGD_SCH", "SCH_ID");
                sql = "INSERT INTO " + sbdb.DBTableName("IGD_SCH") + " (sch_id,name,igd_type,disc_id,sqtype,parent," + Audit.sqlFieldString()
                        + ") VALUES (" + schID + "," + SB.DBString(name) + "," + igdType + "," + SB.DBChar(Discipline.getChar(discID))
                        + "," + SB.DBChar(SequenceType.getChar(sqType))
                        + "," + ((parentID > 0) ? parentID : "NULL") + "," + audit.sqlInsert(sbdb, stmt) + ")";
            } else {
                sql = "UPDATE " + sbdb.DBTableName("IGD_SCH") + " set name=" + SB.DBString(name)
                        + ",sqtype=" + SB.DBChar(sqType.getCharType())
                        + ",disc_id=" + SB.DBChar(Discipline.getChar(discID))
                        + ",parent=" + ((parentID > 0) ? parentID : "NULL")
                        + "," + audit.sqlUpdate(sbdb, stmt, false)
                        + " WHERE sch_id=" + schID;
            }
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
    }

    /**
     * A stored scheme in a connected database cannot be renamed here; workspace and unsaved
     * schemes can be.
     */
    public void setName(String name) throws SBException, SQLException {
        if (schID > 0) {  // cannot change name
            if (sbdb != null) {
                if (sbdb.isConnected()) {
                    throw new SBException("Attempt to set name");
                }
            }
        }
        this.name = name;
    }

    /** Checks scheme units for validity and coherence, including the hierarchy of age references.
     *
     * @throws InvalidFieldException if a unit is invalid or conflicts with another unit
     */
    public static void checkSchemeUnits(List<IGDUnitBase.Builder> list) throws InvalidFieldException {
        // Before the general checks, an IGDUnit builder whose upper or lower age references
        // another builder must reference one at a lower hierarchy number. Example: a level 3
        // builder may take its top from a level 2 builder, but not from one at level 3 or 4.
        // References to stored units are not checked here.
        for (IGDUnitBase.Builder bb : list) {
            if (bb instanceof IGDUnit.Builder) {
                IGDUnit.Builder b = (IGDUnit.Builder)bb;
                if (b.u_age_ref != null) {
                    if (b.u_age_ref instanceof IGDUnitBase.Builder) {
                        if (b.u_age_ref.getHier() >= b.getHier()) {
                            throw new InvalidFieldException("Illegal unit reference: " + b +
                                    " derives upper boundary from " + b.u_age_ref + " at equal or lower hierarchy level");
                        }
                    }
                }
                if (b.l_age_ref != null) {
                    if (b.l_age_ref instanceof IGDUnitBase.Builder) {
                        if (b.l_age_ref.getHier() >= b.getHier()) {
                            throw new InvalidFieldException("Illegal unit reference: " + b +
                                    " derives lower boundary from " + b.l_age_ref + " at equal or lower hierarchy level");
                        }
                    }
                }
            }
        }
        checkSchemeUnitsBase(list);
    }


    /**
     * Validates each unit on its own and then against every other unit, so each pair is seen in
     * both orders. An empty list passes.
     */
    private static void checkSchemeUnitsBase(List<? extends IGDUnitClass> list) throws InvalidFieldException {
        if (list.isEmpty()) {
            return;
        }
        IGDUnitClass a, b;
        Iterator<? extends IGDUnitClass> it = list.iterator();

// Compares each unit to every other unit
        while (it.hasNext()) {
            a = it.next();
            // Rules for a single unit: it needs a name, a non-zero level, and a top that is not
            // older than its base.
            if (a.getName().isEmpty()) {
                throw new InvalidFieldException("No name for unit with age: " + a.getUage() + "-" + a.getLage());
            }
            if (a.getHier() == 0) {
                throw new InvalidFieldException("Hierarchy level not specified for unit: '" + a.getName() + "'");
            }
            if (a.getUage() > a.getLage()) {
                throw new InvalidFieldException("Youngest age is greater than oldest age for unit : '" + a.getName() + "'");
            }
            if (a instanceof LithostratUnitClass) {   // NOTE: LithoStrat has FOUR ages, so need to check ordering!!
                LithostratUnitClass A = (LithostratUnitClass) a;
                // Going by the error messages, ages 0 and 3 are the west youngest and oldest
                // corners and 1 and 2 the east ones; x must not run from east to west at either
                // end.
                if (A.getAge(0) > A.getAge(3)) {
                    throw new InvalidFieldException("Youngest age is greater than oldest age for West of unit : '" + a.getName() + "'");
                }
                if (A.getAge(1) > A.getAge(2)) {
                    throw new InvalidFieldException("Youngest age is greater than oldest age for East of unit : '" + a.getName() + "'");
                }
                if (A.getX(0) > A.getX(1)) {
                    throw new InvalidFieldException("West greater than East at youngest '" + a.getName() + "'");
                }
                if (A.getX(3) > A.getX(2)) {
                    throw new InvalidFieldException("West greater than East at oldest '" + a.getName() + "'");
                }
                // A unit whose west corners coincide and whose east corners coincide within 0.01,
                // in both age and x, has no extent and is rejected.
                if (LithostratUnit.hasAges(A)) {
                    if (Math.abs(A.getAge(0) - A.getAge(3)) < 0.01 && Math.abs(A.getX(0) - A.getX(3)) < 0.01)
                        if (Math.abs(A.getAge(1) - A.getAge(2)) < 0.01 && Math.abs(A.getX(1) - A.getX(2)) < 0.01) {
                            throw new InvalidFieldException("Oldest and Youngest points equal East and West of '"
                                    + a.getName() + "'");
                        }
                }
            }
            for (IGDUnitClass b1 : list) {
                b = b1;
                if (b == a) {
                    continue;
                }
                // When a is lithostrat, every other entry is cast to a lithostrat type as well, so
                // the list must hold only lithostrat entries.
                if (a instanceof LithostratUnitClass) {
                    LithostratUnitClass A = (LithostratUnitClass) a;
                    LithostratUnitClass B = (LithostratUnitClass) b;
                    testLithostratUnits(A, B);
                } else {
                    // chrons only need unique names at the same hierarchy level
                    if (!((a instanceof Chron || a instanceof Chron.Builder) && a.getHier() != b.getHier())) {
                        if (a.getName().equalsIgnoreCase(b.getName())) {
                            throw new InvalidFieldException("Duplicate unit name: " + a.getName());
                        }
                    }
                    // Overlap at the same level: a starts above b's top and ends below it, or both
                    // share a top and both have thickness. Example: a 5-10 and b 8-12 overlap (5 <
                    // 8 < 10), while a 5-10 and b 10-15 only touch and pass. Because pairs are
                    // tested in both orders, containment is caught whichever unit comes first.
                    if (a.getHier() == b.getHier()) {
                        if (a.getUage() < b.getUage() && a.getLage() > b.getUage()) {
                            throw new InvalidFieldException("Unit : '" + a.getName() + "' overlaps unit : '"
                                    + b.getName() + "' (check unit type).");
                        } else if (a.getUage() == b.getUage() && a.getLage() > a.getUage() && b.getLage() > b.getUage()) {
                            throw new InvalidFieldException("Unit : '" + a.getName() + "' overlaps unit : '"
                                    + b.getName() + "' (check unit type).");
                        }
                    }
                }
            }
        }
    }


    /**
     * Compares unit shapes as java.awt.geom.Area objects, and only when both units have ages.
     * Equal shapes clash only at the same level. When the shapes intersect, the contained unit
     * must have the higher hierarchy number, and any partial overlap is rejected whatever the
     * levels. Example: A inside B passes with A at level 2 and B at level 1, and fails with the
     * levels swapped.
     */
    public static void testLithostratUnits(LithostratUnitClass A, LithostratUnitClass B) throws InvalidFieldException {
        Area areaA, areaB, intersection;

        if (LithostratUnit.hasAges(A) && LithostratUnit.hasAges(B)){
            areaA = A.getArea();
            areaB = B.getArea();
            if (areaA.equals(areaB)) {
                if (A.getHier() == B.getHier()) {
                    throw new InvalidFieldException("Units '" + A + "' and '" + B
                            + "' are equal at the same hierarchy level");
                }
            } else {
                // Area.intersect changes the area it is called on, so a copy of areaA is used and
                // areaA stays intact for the comparisons below.
                intersection = new Area(areaA);
                intersection.intersect(areaB);
                if (!intersection.isEmpty()) {
                    if (intersection.equals(areaA)) { // areaA lies inside areaB
                        if (A.getHier() <= B.getHier()) {
                            throw new InvalidFieldException("Unit '" + B + "' contains unit '" + A
                                    + "' but belongs to equal or lower level.");
                        }
                    } else if (intersection.equals(areaB)) { // areaB lies inside areaA
                        if (B.getHier() <= A.getHier()) {
                            throw new InvalidFieldException("Unit '" + A + "' contains unit '" + B
                                    + "' but belongs to equal or lower level.");
                        }
                    } else {
                        throw new InvalidFieldException("Units '" + A + "' and '" + B +
                                "' overlap.\n(For lithostratigraphic schemes, a unit cannot intersect another unit regardless of hierachy)");
                    }
                }
            }
        }
    }

    /**
     * Rejects blank names, then runs updateSurfaceStatus on each surface; that resets it to
     * NOTSTORED and throws, marking it CONFLICT, on a duplicate name with the same type.
     */
    public void checkSchemeSurfaces() throws SBException {
        synchronized (lockObj) {
            for (Iterator it = surfaces.iterator(); it.hasNext();) {
                Surface surface = (Surface) it.next();
                if (surface.getName().isEmpty()) {
                    throw new SBException("Surface name blank at age: " + surface.getAge());
                }
                updateSurfaceStatus(surface);
            }
        }
    }

    /**
     * Checks builders before storing: blank names fail, and two builders with the same name
     * ignoring case clash when their types are equal or both SB or CC.
     */
    public static void checkSchemeSurfaces(List<Surface.Builder> list) throws InvalidFieldException {
        if (list.isEmpty()) {
            return;
        }
        Surface.Builder b;

        for (Iterator<Surface.Builder> it = list.iterator(); it.hasNext();) {
            Surface.Builder surface = it.next();
            if (surface.getName().isEmpty()) {
                throw new InvalidFieldException("Surface name blank at age: " + surface.getAge());
            }
            for (Iterator<Surface.Builder> itb = list.iterator(); itb.hasNext();) {
                b = itb.next();
                if (b == surface) {
                    continue;
                }
                if (surface.getName().equalsIgnoreCase(b.getName())) {
                    if (surface.getType() == b.getType() ||
                            (Surface.SurfaceType.isSBorCC(surface.getType()) && Surface.SurfaceType.isSBorCC(b.getType()))) {
                        throw new InvalidFieldException("Duplicate surface: " + surface.getName()
                                + " " + surface.getTypeString());
                    }
                }
            }
        }
    }

    /** Checks that changes to the given units do not cause errors in the child schemes
     *
     * @param units the scheme units, including the changed units as builders
     */
    public void checkChildSchemes(List<? extends IGDUnitClass> units) throws InvalidFieldException, SQLException, SBException {
        // Checks a pending change against the schemes whose units take ages from this one. Only
        // connected type 3 and 10 schemes have such children. Only builders whose age differs from
        // their original count as changed, and with none, nothing is checked.
        if (!sbdb.isConnected()) {
            return;
        }
        if (igdType != 3 && igdType != 10) {
            return; // won't have anything to hold scheme references
        }

/* get list of child schemes and return immediately if none exist */
        Collection<Integer>[]  parentOccs = getParentOccs();
        // Composite standards ([1]) count in this early exit test, but only the schemes in [0] are
        // checked below.
        if (parentOccs[0].isEmpty() && parentOccs[1].isEmpty()) {
            // nothing to check
            return;
        }
/* build a list of changed units (to prevent re-checking unchanged units).
 * if that list is empty then return immediately */
        List<IGDUnit.Builder> changedUnits = new ArrayList<>();
        for (IGDUnitClass unit : units) {
            if (unit instanceof IGDUnit.Builder) {
                IGDUnit.Builder builder = (IGDUnit.Builder)unit;
                if (!builder.equalsOriginalAge()) {
                    changedUnits.add(builder);
                }
            }
        }
        if (changedUnits.isEmpty()) {
            // nothing to check
            return;
        }

        Collection<Integer> schIDs = parentOccs[0];
        if (!schIDs.isEmpty()) {
            LinkedList<IGDUnitBase.Builder> updatedScheme = new LinkedList<>();
            for (Integer id : schIDs) {
                /* copy the units of the child scheme as Builders, recalculating the ages of units
                *  that reference the changed units, then those that reference the recalculated units
                * */
                IGDScheme childScheme = sbdb.getIGDScheme(id);
                childScheme.loadUnits();
                updatedScheme.clear();
                LinkedList<IGDUnit.Builder> justCopied = new LinkedList<>();
                LinkedList<IGDUnit.Builder> updated = new LinkedList<>();

                IGDUnit.Builder copy;
                // Each child unit becomes a builder. One that references a changed unit gets that
                // age recalculated from the changed builder and goes to updated; the rest go to
                // justCopied.
                for (IGDUnit u : childScheme.getUnitsX()) {
                    copy =  (IGDUnit.Builder)IGDUnitBase.Builder.copyOf(u, sbdb);
                    boolean hadReferences = false; // if no references, store in the just-copied list
                    for (IGDUnit.Builder b : changedUnits) {
                        if (u.getAgeRef(true) == b.getOriginalID()) {// unit references changed unit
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
                    } else { // just copy over
                        justCopied.add(copy);
                    }
                }
                if (updated.isEmpty()) { // no units of the child scheme are affected
                    continue;
                }
                /* find units that reference the updated units */
                for (IGDUnit.Builder mightNeedUpdating : justCopied) {
                    // Follows one more level of references inside the child: a copied unit whose
                    // reference points at an updated unit is recalculated from it. Example: child
                    // unit B refers to child unit A, which refers to the changed unit; A was
                    // updated above and B is recalculated here.
                    if (mightNeedUpdating.getigdAge(true).getRefID() > 0) {
                        for (IGDUnitBase.Builder hasChanged : updated) {
                            if (hasChanged.getOriginalID() == mightNeedUpdating.getigdAge(true).getRefID()) {
                                mightNeedUpdating.getigdAge(true).calcAge(hasChanged);
                            }
                            // note, need separate test or we may miss unit with two changed refs
                            if (hasChanged.getOriginalID() == mightNeedUpdating.getigdAge(false).getRefID()) {
                                mightNeedUpdating.getigdAge(false).calcAge(hasChanged);
                            }
                        }
                    }
                }
                updatedScheme.addAll(justCopied);
                updatedScheme.addAll(updated);
                // test the child scheme for any errors resulting from age shifts
                try {
                    // The whole recalculated child is checked, and the error message names the
                    // child.
                    checkSchemeUnitsBase(updatedScheme);
                } catch (InvalidFieldException ife) {
                    throw new InvalidFieldException("Update causes error in child scheme: '" + childScheme + "':\n" + ife.getMessage());
                }
                // A sequence child passes its recalculated builders on, so its own children are
                // checked too.
                if (childScheme.isSequence()) {
                    childScheme.checkChildSchemes(updatedScheme);
                }
            }
        }
    }

    /**
     * Marks the unit CONFLICT when it clashes with another unit in this list, skipping itself and
     * the unit it is linked to. updateStatus also calls it on the linked database scheme, which
     * tests a workspace unit against every database unit except its own counterpart. Lithostrat
     * units use the area test; other units clash on a name equal ignoring case, or on overlap at
     * the same level.
     */
    private void updateUnitStatus(IGDUnitBase unit) {
        synchronized (lockObj) {
            for (Iterator<IGDUnitBase> it = units.iterator(); it.hasNext();) {
                IGDUnitBase unit2 = it.next();
                if (unit == unit2 || unit.getLink() == unit2) {
                    continue;
                }
                if (unit instanceof LithostratUnit) {
                    try {
                        testLithostratUnits((LithostratUnit) unit, (LithostratUnit) unit2);
                    } catch (InvalidFieldException sb_ex) {
                        System.out.println("Setting status to CONFLICT for unit " + unit + ": " + sb_ex.getMessage());
                        unit.status = IGDUnit.CONFLICT;
                    }
                } else {
                    if (unit.getName().equalsIgnoreCase(unit2.getName())) {
                        unit.status = IGDUnit.CONFLICT;
                        break;
                    }
                    if (unit.getHier() != unit2.getHier()) {
                        continue;
                    }
                    // Overlap cases at the same level: top strictly inside the other unit, base
                    // strictly inside it, strictly enclosing it, or sharing a top or base with
                    // both units having thickness. Example: 5-10 against 10-15 passes, while 5-10
                    // against 5-8 shares a top and conflicts.
                    if (unit.getUage() > unit2.getUage() && unit.getUage() < unit2.getLage()) {
                        unit.status = IGDUnit.CONFLICT;
                        break;
                    } else if (unit.getLage() > unit2.getUage() && unit.getLage() < unit2.getLage()) {
                        unit.status = SbugsStatus.CONFLICT;
                        break;
                    } else if (unit.getUage() < unit2.getUage() && unit.getLage() > unit2.getLage()) {
                        unit.status = SbugsStatus.CONFLICT;
                        break;
                    } else if ((unit.getUage() == unit2.getUage() || unit.getLage() == unit2.getLage())
                            && unit.getLage() > unit.getUage() && unit2.getLage() > unit2.getUage()) {
                        unit.status = IGDUnit.CONFLICT;
                        break;
                    }
                }
            }
        }
    }


    /**
     * Resets the surface to NOTSTORED, then sets CONFLICT and throws on another surface with the
     * same name ignoring case and the same type. SB/CC equivalence is not applied here.
     */
    private void updateSurfaceStatus(Surface surface) throws SBException {
        synchronized (lockObj) {
            Surface surface2;
            surface.setStatus(NOTSTORED);
            for (Iterator it2 = surfaces.iterator(); it2.hasNext();) {
                surface2 = (Surface) it2.next();
                if (surface == surface2) {
                    continue;
                }
                if (surface.getName().equalsIgnoreCase(surface2.getName())) {
                    if (surface.getType() == surface2.getType()) {
                        surface.setStatus(CONFLICT);
                        throw new SBException("Duplicate surface: " + surface.getName()
                                + " " + surface.getTypeString());
                    }
                }
            }
        }
    }

    /** Test whether an existing unit at the same level would overlap the planned unit
     *
     * @param   list   the existing units
     * @param newUnit   the new unit
     * @return          true if would overlap, else false
     */
    public static boolean isOverlap(List<IGDUnitBase.Builder> list, IGDUnitBase.Builder newUnit) {
        // True when some unit at the same level is neither wholly above nor wholly below newUnit;
        // touching boundaries are allowed. Example: with newUnit 10-20, a unit 5-10 is above and
        // passes, while 15-25 overlaps. A unit with identical ages also overlaps, so newUnit must
        // not be in the list. A newUnit with both ages near zero never overlaps.
        if (newUnit.getUage() < SMALL && newUnit.getLage() < SMALL) {
            return false;
        }
        for (IGDUnitBase.Builder unit : list) {
            if (unit.getHier() != newUnit.getHier()) {
                continue;
            }
            boolean above = unit.getUage() < newUnit.getUage() && unit.getLage() <= newUnit.getUage();
            boolean below = unit.getLage() > newUnit.getLage() && unit.getUage() >= newUnit.getLage();
            if (!above && !below) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the scheme and its dependent rows; the scheme must be stored and writable. The
     * statements go into seven slots and run in slot order, not in the order they are set, so for
     * type 10 the surface delete (slot 3) is set first but runs after the dictionary rows are
     * cleared and deleted. Type 26 deletes only the chrons, the access rows and the scheme row.
     * The object keeps its ID and becomes NOTSTORED.
     */
    void delete() throws SQLException, SBException {
        String sql[];

        if (schID <= 0) {
            throw new IllegalStateException("Attempt to delete unstored scheme");
        }
        try (Statement stmt = sbdb.getDatabase().createStatement()){
            if (!canWrite(sbdb, stmt)) {
                throw new SBException(getDeniedReason(sbdb, "scheme", true));
            }

// delete the scheme records
            sql = new String[7];
            switch (igdType) {
                case 26:
                    sql[1] = "DELETE FROM " + sbdb.DBTableName("CHRON") + " WHERE sch_id=" + schID;
                    break;
                case 10:
                    sql[3] = "DELETE FROM " + sbdb.DBTableName("SURFACE") + " WHERE sch_id=" + schID; // falls through
                default:
                    // clear unit references before deleting the units
                    sql[0] = "UPDATE " + sbdb.DBTableName("IGD_DICT") + " set u_unit_ref=NULL,l_unit_ref=NULL WHERE sch_id=" + schID;
                    sql[1] = "DELETE FROM " + sbdb.DBTableName("IGD_DICT_LSTRAT") + " WHERE sch_id=" + schID;
                    sql[2] = "DELETE FROM " + sbdb.DBTableName("IGD_DICT") + " WHERE sch_id=" + schID;
                    sql[4] = "DELETE FROM " + sbdb.DBTableName("IGD_HDR") + " WHERE sch_id=" + schID;
                    break;
            }
            sql[5] = "DELETE FROM " + sbdb.DBTableName("IGD_SCH_ACL") + " WHERE sch_id=" + schID;
            sql[6] = "DELETE FROM " + sbdb.DBTableName("IGD_SCH") + " WHERE sch_id=" + schID;
            for (int i = 0; i < sql.length; i++) {
                if (sql[i] != null) {
                    int n = stmt.executeUpdate(sbdb.modQuery(sql[i]));
                    // Slot 4 is the header delete, and its row count is reported when it is
                    // non-zero.
                    if (i == 4) {
                        if (n > 0) {
                            System.out.println("Number of header records deleted with scheme: " + n);
                        }
                    }
                }
            }
        }
        status = NOTSTORED;
        setChanged();
    }

    /**
     * Writes a section header from the type name, then the name, ID, discipline and unit count,
     * then each unit through its own writeDEX. units.size() is read directly, so the units must be
     * loaded.
     */
    void writeDEX(FileWriter out, String EOL) throws IOException {
        out.write("[" + IGDInterval.getIGDName(igdType) + " Scheme]" + EOL);
        out.write("Scheme name = " + name + EOL);
        out.write("Scheme ID : " + schID + EOL);

        if (discID != null) {
            out.write("Discipline: " + discID.getAdj() + EOL);
        }
        out.write("Number of units : " + units.size() + EOL);
        out.write(EOL);
        synchronized (lockObj) {
            for (IGDUnitBase unit : units) {
                ((IGDUnitBase)unit).writeDEX(out, EOL, igdType);
            }
        }
        out.write(EOL);
    }

    /** Save the scheme (Units and Surfaces) to an indented XML file
     *
     * @param out    the BufferedWriter of the XML file
     * @param indent indentation for units, surfaces and interpretations
     */
    void writeXML(BufferedWriter out, int indent) throws IOException, SQLException, SBException {
        // Writes the elements that the XML constructor reads back: SchemeType, SchemeName,
        // SchemeID, the optional Discipline and SequenceModel, the audit, then the units and the
        // Surface elements. Units and surfaces are loaded first if needed, and each unit also
        // receives the full unit list.
        String ind1 = SB.getXMLIndent(indent);

        out.write(ind1 + "<StratigraphicScheme Name=\"" + SB.getXMLstring(name) + "\">\n");
        String ind = SB.getXMLIndent(indent + 3);
        out.write(ind + "<SchemeType>" + IGDInterval.getIGDName(igdType) + "</SchemeType>\n");
        out.write(ind + "<SchemeName>" + SB.getXMLstring(name) + "</SchemeName>\n");
        out.write(ind + "<SchemeID>" + schID + "</SchemeID>\n");
        if (discID != null) {
            out.write(ind + "<Discipline>" + discID.getNoun() + "</Discipline>\n");
        }
        if (sqType != null) {
            out.write(ind + "<SequenceModel>" + sqType.getCharType() + "</SequenceModel>\n");
        }
        audit.writeXML(out, indent + 3);
        loadUnits();
        synchronized (lockObj) {
            for (Iterator<IGDUnitBase> it = units.iterator(); it.hasNext();) {
                final IGDUnitBase next = it.next();
                next.writeXML(out, indent + 3, igdType, units);
            }
            for (Iterator its = getSurfaces().iterator(); its.hasNext(); ) { /* then Surfaces/picks */
                out.write(ind + "<Surface>\n");
                ((Surface)its.next()).writeXML(out, indent + 3);
                out.write(ind + "</Surface>\n");
            }
        }
        out.write( ind1 + "</StratigraphicScheme>\n");
    }

    /**
     * Links interval rows whose upper or lower boundary is still only the informal name
     * interval.informalName to the unit. Two separate statements update the upper and lower
     * columns, each also writing a fresh audit. With updateInformal the informal name is replaced
     * by the unit name as well. The intervals are refreshed at once.
     */
    public void linkInformal(UnlinkedInterval interval, IGDUnitBase unit, boolean updateInformal) throws SQLException, SBException {
        String sql;
        try (Statement stmt = sbdb.getDatabase().createStatement()){
            Audit intervalAudit = new Audit();
            sql = "UPDATE " + sbdb.DBTableName((igdType == 2) ? "IGD_LSTRAT" : "IGD")
                    + " SET upp_zone=" + unit.getUnitID() + "," + intervalAudit.sqlUpdate(sbdb, stmt, false);
            if (updateInformal) /* update informal name with unit name */ {
                sql += ",upp_inf=" + SB.DBString(unit.getName());
            }
            sql += " WHERE sch_id=" + schID + " AND upp_zone is null AND upp_inf="
                + SB.DBString(interval.informalName);
            stmt.executeUpdate(sbdb.modQuery(sql));


            sql = "UPDATE " + sbdb.DBTableName((igdType == 2) ? "IGD_LSTRAT" : "IGD")
              + " SET low_zone=" + unit.getUnitID() + "," + intervalAudit.sqlUpdate(sbdb, stmt, false);
            if (updateInformal) {
                sql += ",low_inf=" + SB.DBString(unit.getName());
            }
            sql += " WHERE sch_id=" + schID + " AND low_zone is null AND low_inf="
                + SB.DBString(interval.informalName);
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        sbdb.refreshIntervals(this); // update schemes
    }

    /** Links the intervals with the given informal name to the interval's matching unit ID
     *
     * @param interval  the unlinked interval with its matching unit ID
     * @throws SQLException for natural reasons
     */
    public void linkInformal(UnlinkedInterval interval) throws SQLException {
        // Links the rows as the other overload does but uses interval.matchingUnitID and keeps the
        // informal names. Instead of refreshing, it sets the flag read by needsRefresh.
        String sql;
        try (Statement stmt = sbdb.getDatabase().createStatement()){
            Audit intervalAudit = new Audit();
            sql = "UPDATE " + sbdb.DBTableName((igdType == 2) ? "IGD_LSTRAT" : "IGD")
                    + " SET upp_zone=" + interval.matchingUnitID + "," + intervalAudit.sqlUpdate(sbdb, stmt, false)
                    + " WHERE sch_id=" + schID + " AND upp_zone is null AND upp_inf="
                    + SB.DBString(interval.informalName);
            stmt.executeUpdate(sbdb.modQuery(sql));

            sql = "UPDATE " + sbdb.DBTableName((igdType == 2) ? "IGD_LSTRAT" : "IGD")
                    + " SET low_zone=" + interval.matchingUnitID + "," + intervalAudit.sqlUpdate(sbdb, stmt, false)
                    + " WHERE sch_id=" + schID + " AND low_zone is null AND low_inf="
                    + SB.DBString(interval.informalName);
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        interpRefresh = true;
    }

    /** Return a list of the informal names of interval records that are unlinked
     *
     * @return list of unlinked intervals, sorted by informal name
     * @throws SQLException natural
     */
    public List<UnlinkedInterval> getUnlinkedIntervals() throws SQLException {
        // Collects informal names from intervals with no linked upper zone, then from those with
        // no linked lower zone, and merges equal names (case-sensitive) into one item. Example:
        // upper rows "a", "a" and a lower row "a" give one item with occs 3. A new item records
        // the ID of a unit with the same name ignoring case, when there is one. Empty or null
        // names are skipped, and the list is sorted by name.
        List<UnlinkedInterval> list = new LinkedList<>();
        String sql = "SELECT upp_inf FROM " + sbdb.DBTableName((igdType == 2) ? "IGD_LSTRAT" : "IGD")
                 + " WHERE sch_id=" + schID +  " AND upp_zone is null";
        try (Statement stmt = sbdb.getDatabase().createStatement()){
            ResultSet rs1 = stmt.executeQuery(sbdb.modQuery(sql));
            String infName;
            UnlinkedInterval item;
            while (rs1.next()) { // upper interps
                if ((infName = rs1.getString("upp_inf")) != null && infName.length() > 0) {
                    boolean occurs = false;
                    for (UnlinkedInterval item1 : list) {
                        if (item1.informalName.equals(infName)) {
                            item1.occs++;
                            occurs = true;
                            break;
                        }
                    }
                    if (!occurs) { // find if there is a matching unit
                        item = new UnlinkedInterval(infName);
                        IGDUnitBase unit;
                        if ((unit = findUnitBase(infName)) != null) {
                            item.matchingUnitID = unit.getUnitID();
                        }
                        list.add(item);
                    }
                }
            }

            sql = "SELECT low_inf FROM " + sbdb.DBTableName((igdType == 2) ? "IGD_LSTRAT" : "IGD")
                     + " WHERE sch_id=" + schID +  " AND low_zone is null";
            // Reusing stmt closes rs1, which has been read fully by this point.
            ResultSet rs2 = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs2.next()) { // lower interps
                if ((infName = rs2.getString("low_inf")) != null && infName.length() > 0) {
                    boolean occurs = false;
                    for (UnlinkedInterval item1 : list) {
                        if (item1.informalName.equals(infName)) {
                            item1.occs++;
                            occurs = true;
                            break;
                        }
                    }
                    if (!occurs) { // find if there is a matching unit
                        item = new UnlinkedInterval(infName);
                        item.occs = 1;
                        IGDUnitBase unit;
                        if ((unit = findUnitBase(infName)) != null) {
                            item.matchingUnitID = unit.getUnitID();
                        }
                        list.add(item);
                    }
                }
            }
        }
        Collections.sort(list);
        return list;
    }


    /**
     * Helper method to fix igdType problems in dictionary. Don't use lightly.
     *
     * @param SB the Local workspace
     */
    static void fixDictIGDtype(SBdb SB) throws SQLException {
        // Copies each scheme's type into its dictionary rows whose type is null or 0. The updates
        // run on a second statement because running them on stmt would close the result set still
        // being read. Inside this method the parameter SB obscures the util.SB class, so SB refers
        // to the workspace here.
        String sql = "SELECT DISTINCT s.sch_id, s.igd_type FROM " + SB.DBTableName("IGD_SCH") + " s, "
            + SB.DBTableName("IGD_DICT") + " d WHERE d.sch_id=s.sch_id AND "
            + "(d.igd_type is null OR d.igd_type=0)";
        int schID, igdType;
        Statement stmt2 = null;
        try (Statement stmt = SB.getDatabase().createStatement()){
            stmt2 = SB.getDatabase().createStatement();

            ResultSet rs = stmt.executeQuery(SB.modQuery(sql));
            while (rs.next()) {
                schID = rs.getInt("sch_id");
                igdType = rs.getInt("igd_type");
                sql = "UPDATE " + SB.DBTableName("IGD_DICT") + " SET igd_type=" + igdType + " WHERE sch_id="
                   + schID + " AND (igd_type is null OR igd_type=0)";
                stmt2.executeUpdate(SB.modQuery(sql));
            }
        } finally {
            if (stmt2 != null) {
                stmt2.close();
            }
        }
    }


    /**
     * One-off fix that moves the picks of type 3 surfaces to the type 1 surface whose name
     * starts with the same name (without any trailing 'SB').
     */
    public static void fixMfs(SBdb db, IGDScheme scheme) throws SQLException {
        // For each type 3 surface of the scheme that has picks, strips a trailing "SB" from its
        // name, finds the first type 1 surface whose name starts with the rest through a LIKE
        // prefix, and moves the picks to it; otherwise it prints that none was found. Example:
        // "Alpha SB" searches names like "Alpha%". The inner queries and updates use stmt2, so the
        // outer result set stays open.
        String sql;
        try (Statement stmt = db.getDatabase().createStatement();
             Statement stmt2 = db.getDatabase().createStatement()){
            sql = "SELECT surface_id, name FROM " + db.DBTableName("SURFACE") + " WHERE sch_id="
                    + scheme.getID() + " AND type=3";

                ResultSet rs = stmt.executeQuery(db.modQuery(sql));
                int id, nOccs;
                String name;

                while (rs.next()) {
                    id = rs.getInt("surface_id");
                    name = rs.getString("name");

                    sql = "SELECT count(*) AS nOccs FROM " + db.DBTableName("sqpick") + " WHERE surface_id=" + id;
                    ResultSet rs2 = stmt2.executeQuery(db.modQuery(sql));
                    nOccs = 0;
                    if (rs2.next()) {
                        nOccs = rs2.getInt("nOccs");
                    }
                    if (nOccs > 0) {
                        System.out.println("Processing: " + name);
                        if (name.endsWith("SB")) {
                            name = name.substring(0, name.lastIndexOf("SB")).trim();
                        }
                        sql = "SELECT surface_id, name FROM " + db.DBTableName("SURFACE")
                              + " WHERE sch_id=" + scheme.getID() + " AND type=1"
                              + " AND name like " + SB.DBString(name + "%");
                        rs2 = stmt2.executeQuery(db.modQuery(sql));
                        if (rs2.next()) {
                            int mfsID = rs2.getInt("surface_id");
                            System.out.println("Switching to: " + mfsID + " name: " + rs2.getString("name"));
                            sql = "UPDATE " + db.DBTableName("sqpick") + " SET surface_id="
                                    + mfsID + " WHERE surface_id=" + id;
                            int nRows = stmt2.executeUpdate(db.modQuery(sql));
                            System.out.println(nRows + " rows updated");
                        } else {
                            System.out.println("Cannot find MFS for: " + name);
                        }
                    }
                }
            }
    }

    public int getIGDType() {
        return igdType;
    }

    public Date getCreated() {
        return audit.created;
    }

    public int getCreator() {
        return audit.creator;
    }

    public Date getModified() {
        return audit.modified;
    }

    public int getModifier() {
        return audit.modifier;
    }

    /**
     * Removes the link from the scheme, every unit (which also becomes NOTSTORED) and every
     * surface. Both lists must be loaded.
     */
    public void clearLink() {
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
     * Does nothing when already linked to dbScheme. Otherwise clears all unit and surface links,
     * loads the new scheme's units and surfaces, relinks by name and updates statuses. Passing
     * null unlinks, and updateStatus then marks everything NOTSTORED.
     */
    public void setLink(IGDScheme dbScheme) throws SQLException {
        if (link == dbScheme) {
            return;
        }
        for (IGDUnitBase unit : units) {
            unit.setLink(null, null);
        }
        for (Surface s : surfaces) {
            s.setLink(null);
        }

        link = dbScheme;
        if (link != null) {
            link.loadUnits();
            link.loadSurfaces();
        }
        linkUnits();
        linkSurfaces();
        updateStatus();
    }

    @Override
    public IGDScheme getLink() {
        return link;
    }

    /**
     * Any colour other than the four known statuses gives " NOT SET".
     */
    String statusString(Color status) {
        if (status == NOTSTORED) {
            return "NOT STORED";
        } else if (status == STORED) {
            return "STORED";
        } else if (status == PARTSTORED) {
            return "PARTSTORED";
        } else if (status == CONFLICT) {
            return "CONFLICT";
        }
        return " NOT SET";
    }


    /**
     * Without a link, everything is NOTSTORED except units that clash within this scheme, which
     * become CONFLICT, and errors there are ignored. With a link, each unit's status comes first
     * from its link and then from clashes in this scheme and in the linked scheme. The scheme
     * status starts at STORED and is merged with every unit and surface status. An exception ends
     * the loops early and is only printed.
     */
    public void updateStatus() throws SQLException {
        if (link == null) {
            status = NOTSTORED;
            if (units != null) {
                for (IGDUnitBase unit : units) {
                    unit.status = IGDUnit.NOTSTORED;
                    try {
                        updateUnitStatus(unit);
                    } catch (Exception sb_ex) {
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
        status = STORED;
        try {
            for (IGDUnitBase unit : units) {
                unit.updateStatusLink(units);
                updateUnitStatus(unit);

                link.loadUnits();
                link.updateUnitStatus(unit);
                status = MergeStatus.merge(status, unit.status);
            }

            for (Surface surface : surfaces) {
                updateSurfaceStatus(surface);
                // A surface not in conflict is linked, if needed, by a unique exact name, then
                // compared. A different name or type gives CONFLICT. An age that differs by more
                // than 0.001 gives CONFLICT when this surface has an age, or PARTSTORED when its
                // age is about zero. Example: age 0 against a linked age of 12.3 gives PARTSTORED.
                if (surface.getStatus() != CONFLICT) {
                    if (surface.getLink() == null) {
                        surface.setLink(link.getSurface(surface.getName()));
                    }
                    if (surface.getLink() == null) {
                        surface.setStatus(NOTSTORED);

                    } else {
                        surface.setStatus(STORED);
                        if (!surface.getName().equals(surface.getLink().getName())) {
                            surface.setStatus(CONFLICT);
                        }
                        if (surface.getType() != surface.getLink().getType()) {
                            surface.setStatus(CONFLICT);
                        }
                        if (Math.abs(surface.getAge() - surface.getLink().getAge()) > 0.001) {
                            if (surface.getAge() > 0.001) {
                                surface.setStatus(CONFLICT);
                            } else {
                                surface.setStatus(PARTSTORED);
                            }
                        }
                    }
                }
                status = MergeStatus.merge(status, surface.getStatus());
            }
        } catch (Exception sb_ex) {
            sb_ex.printStackTrace();
        }
        this.setChanged();
    }

    /** Recalibrates all units (and surfaces of sequence schemes) of the original scheme from the old
     * chronostratigraphic scheme to the new one, and stores the result as a new scheme.
     *
     * @param newSchemeName  the name for the new scheme
     * @return          the new scheme
     */
    public static IGDScheme recalibrate(SBdb db, IGDScheme original, IGDScheme chronoOld, IGDScheme chronoNew, String newSchemeName) throws SQLException, SBException, InvalidFieldException {
        // Both reference schemes must be type 3. Units are copied as builders and recalibrated,
        // lithostrat units corner by corner and other units through their references, then checked
        // with checkSchemeUnits before anything is stored. The surfaces of a sequence scheme get
        // recalibrated ages. The new scheme takes chronoNew as its parent, is inserted by
        // storeDetails, filled by update, committed and added to the database's scheme list.
        if (chronoOld.getIGDType() != 3 || chronoNew.getIGDType() != 3) {
            throw new IllegalArgumentException("Attempt to recalibrate scheme using non-chronostrat schemes");
        }

        /* units will be recalibrated as they are built */

        LinkedList<IGDUnitBase.Builder> builders = new LinkedList<>(copyUnits(original, db));
        if (original.getIGDType() == 2) {
            recalibrateUnitsLithostrat(builders, chronoOld, chronoNew);
        } else {
            recalibrateReferencedUnits(builders, original, chronoOld, chronoNew);
        }

        /*  check the recalibrated units for errors */
        checkSchemeUnits(new LinkedList(builders));

        /* surfaces, but only if original is sequence scheme */
        LinkedList<Surface.Builder> surfaceBuilders = new LinkedList<>();
        Surface.Builder builder;
        if (original.isSequence()) {
            original.loadSurfaces();
            for (Surface s : original.getSurfacesX()) {
                builder = Surface.Builder.copyOf(db, s);
                builder.age(chronoNew.getRecalibratedAge(chronoOld, s.getAge()));
                surfaceBuilders.add(builder);
            }
        }

        /* create the new scheme */
        IGDScheme scheme =  new IGDScheme(db, original.igdType, newSchemeName, original.discID, original.sqType, chronoNew.schID);
        scheme.storeDetails();
        // The new scheme starts with empty lists, so update has no old units or surfaces to
        // delete.
        scheme.update(builders, surfaceBuilders, scheme.getName(), scheme.getDiscipline(), scheme.getSqType(), chronoNew.schID);
        db.commit();
        /* add new scheme to the database's scheme list */
        db.addIGDScheme(scheme);

        return scheme;
    }

    /** Called for NON-lithostrat (no area/border) recalibration.
     *
     * @param builders  list of units with original values from scheme (this changes builders)
     * @param original  Original scheme
     * @param chronoOld Chronometric (parent) scheme UNDER which the original scheme sits
     * @param chronoNew Modified (recalibrated) chron scheme ('rebased')
     * @throws SQLException natural
     */
    private static void recalibrateReferencedUnits(LinkedList<IGDUnitBase.Builder> builders, IGDScheme original, IGDScheme chronoOld, IGDScheme chronoNew)
            throws SQLException {
        // any units that derive ages from the parent scheme should now derive referenced ages from the corresponding refs in the new scheme
        for (IGDUnitBase.Builder b : builders) {
            // First pass, for each boundary: a reference to a stored unit of chronoOld moves to
            // the unit of the same name in chronoNew, updating both the ID and the object. If
            // chronoNew has no such unit, the reference is dropped and the age recalibrated as a
            // number. A boundary with no reference, or with a builder reference, has its own age
            // recalibrated. Every builder is cast to IGDUnit.Builder.
            IGDUnit.Builder builder = (IGDUnit.Builder) b;
            builder.clearOriginal();
            for (int i = 0; i < 2; i++) {
                IGDUnitClass iref = (i == 0) ? builder.u_age_ref : builder.l_age_ref;
                /* a reference to the old chron scheme is moved to the unit of the same name in the new
                 * chron scheme; if there is none, the age is recalibrated instead */
                if (iref != null && iref instanceof IGDUnit) {
                    IGDUnit ref = (IGDUnit) iref;
                    if (ref.getSchID() == chronoOld.getID()) {
                        IGDUnit newRef = chronoNew.findUnit(ref.getName());
                        if (newRef != null) {
                            builder.ageRef(i == 0, newRef.getUnitID());
                            if (i == 0) {
                                builder.u_age_ref = newRef;
                            } else {
                                builder.l_age_ref = newRef;
                            }
                        } else {
                            builder.ageRef(i == 0, 0);
                            builder.age(i == 0, chronoNew.getRecalibratedAge(chronoOld, i == 0 ? builder.getUage() : builder.getLage()));
                        }
                    } else {
                        assert ref.getSchID() == original.getID();
                    }
                } else {
                    builder.age(i == 0, chronoNew.getRecalibratedAge(chronoOld, i == 0 ? builder.getUage() : builder.getLage()));
                }
            }
        }

        /* Next - set or reset the calculated ages for referenced ages */
        for (IGDUnitBase.Builder b : builders) {
            // Second pass: boundaries that still carry a reference ID recompute their age from the
            // referenced object, which by now holds recalibrated ages.
            IGDUnit.Builder builder = (IGDUnit.Builder) b;
            for (int i = 0; i < 2; i++) {
                IGDAge age = builder.getigdAge(i == 0);
                if (age.getRefID() > 0) {
                    age.calcAge((i == 0) ? builder.u_age_ref : builder.l_age_ref);
                }
            }
        }
    }

    /** Called for Lithostratigraphic (area based) units only - typically from recalibrate() method
     *
     * @param builders  list of unit builders that will be recalibrated
     * @param chronoOld Chronometric (parent) scheme UNDER which the original scheme sits
     * @param chronoNew Modified (recalibrated) chron scheme ('rebased')
     */
    private static void recalibrateUnitsLithostrat(LinkedList<IGDUnitBase.Builder> builders, IGDScheme chronoOld, IGDScheme chronoNew) throws SQLException {
        /* each of the four ages is recalibrated directly */
        for (IGDUnitBase.Builder b : builders) {
            // Each of the four corner ages is mapped through chronoNew.getRecalibratedAge, and the
            // x positions are kept.
            LithostratUnit.Builder builder = (LithostratUnit.Builder) b;
            builder.clearOriginal(); // make sure we can update builder
            for (int i = 0; i < 4; i++) {
                builder.age(i, chronoNew.getRecalibratedAge(chronoOld, builder.getAge(i)));
            }
        }
    }

    /**
     * Copies every unit as a builder with its occurrence count, keyed by unit ID. For IGDUnit
     * builders, each reference ID is looked up first in the parent scheme, as a stored unit, and
     * otherwise resolved to the builder for that ID in this copy. An ID found in neither gives a
     * null reference object. The loop stops at the first builder that is not an IGDUnit builder.
     * The result is sorted by top age, then by older base first, then by level.
     */
    public static Collection<IGDUnitBase.Builder> copyUnits(IGDScheme original, SBdb db) throws SQLException, SBException {
        IGDScheme parentScheme = null;
        original.loadUnits();
        if (original.getParentSchID() > 0) {
            parentScheme = db.getIGDScheme(original.getParentSchID());
            parentScheme.loadUnits();
        }
// taking Builder copies because recalibrated ages may have errors
        IGDUnitBase.Builder builder;
        HashMap<Integer, IGDUnitBase.Builder> map = new HashMap<>();
        for (IGDUnitBase unit : original.getUnitBases()) {
            builder = IGDUnitBase.Builder.copyOf(unit, db);
            builder.setNOccs(((IGDUnitBase)unit).getNoccs(true));
            map.put(unit.getUnitID(), builder); // u_age_ref and l_age_ref are assigned below
        }
        IGDUnit.Builder b;
        for (IGDUnitBase.Builder b2 : map.values()) {
            if (!(b2 instanceof IGDUnit.Builder)) {
                break; // if LithostratUnit, no need to go further
            }
            b = (IGDUnit.Builder) b2;

            int[] refIDarr = new int[]{b.getigdAge(true).getRefID(), b.getigdAge(false).getRefID()};  // IDs are those of ORIGINAL (and UNCHANGED) scheme
            for (int i = 0; i < 2; i++) {
                if (refIDarr[i] > 0) {
                    IGDUnit unit = null;
                    if (parentScheme != null) {
                        unit = parentScheme.findUnit(refIDarr[i]);
                    }
                    if (unit != null) {
                        if (i == 0) { // upper age
                            b.u_age_ref = unit;
                        } else {
                            b.l_age_ref = unit;
                        }
                    } else { // reference within this scheme
                        if (i == 0) { // upper age
                            b.u_age_ref = map.get(refIDarr[i]);
                        } else {
                            b.l_age_ref = map.get(refIDarr[i]);
                        }
                    }
                }
            }
        }
        ArrayList<IGDUnitBase.Builder> list = new ArrayList(map.values());
        Collections.sort(list, new UnitAgeComparator(new IGDScheme.UnitHierComparator()));
        return list;
    }

    /** Returns the age in this (new) chron scheme corresponding to an age in the old chron scheme.
     *  Boundary ages of units with the same name are used directly, otherwise the age is interpolated
     *  within the narrowest matching unit that contains it.
     * @param chronoOld chron Scheme under which the oldAge is based
     * @param oldAge the age to recalibrate
     * @return the recalibrated age relative to this chron scheme
     */
    double getRecalibratedAge(IGDScheme chronoOld, double oldAge) throws SQLException {
        // Called on the new scheme; only old units with a same-named unit here are used. An age
        // that matches an old boundary within SMALL maps to that boundary of the new unit, the
        // first match in list order. Otherwise the age is placed linearly inside the narrowest
        // such old unit that strictly contains it and rounded to 4 significant figures. Example:
        // old 10-20, new 12-24, age 15 gives (15-10)*12/10+12 = 18. An age in no such unit is
        // returned unchanged, and one below SMALL gives 0.
        double newAge = oldAge;
        if (oldAge < SMALL) {
            return 0;
        }

        IGDUnit nearest = null;
        IGDUnit newUnit;
        double unitSpan = -1;

        chronoOld.loadUnits();
        synchronized (chronoOld.lockObj) {
            for (IGDUnitBase base : chronoOld.units) {
                IGDUnit unit = (IGDUnit)base;
                newUnit = findUnit(unit.getName());
                if (newUnit != null) {
                    if (Math.abs(unit.getUage() - oldAge) < SMALL) {
                        return newUnit.getUage();
                    }
                    if (Math.abs(unit.getLage() - oldAge) < SMALL) {
                        return newUnit.getLage();
                    }
                    if (unit.getUage() < oldAge && unit.getLage() > oldAge) {
                        if (unitSpan < 0 || (unit.getLage() - unit.getUage()) < unitSpan) {
                            unitSpan = (unit.getLage() - unit.getUage());
                            nearest = unit;
                        }
                    }
                }
            }

/* interpolate for age from nearest unit in old scheme/zone */
            if (nearest != null) {
                newUnit = findUnit(nearest.getName());
                newAge = ((oldAge - nearest.getUage()) * (newUnit.getLage() - newUnit.getUage()) /
                     (nearest.getLage() - nearest.getUage())) + newUnit.getUage();
                newAge = SB.roundToSignificantFigures(newAge, 4);
            }
            return newAge;
        }
    }

    /**
     * Points only the upper reference object at this scheme's unit with the same name as the old
     * reference; the lower reference and the stored reference ID are left as they are.
     */
    void recalibrateAge(IGDScheme chronoOld, IGDUnit.Builder unit) throws SQLException {
        IGDUnit newRef, oldRef;
        if (unit.getigdAge(true).getRefID() > 0) {
            if ((oldRef = chronoOld.findUnit(unit.getigdAge(true).getRefID())) != null) {
                if ((newRef = findUnit(oldRef.getName())) != null) {
                    unit.u_age_ref = newRef;
                }
            }
        }
    }

    /** Sets the analyst of this scheme and of its units and surfaces
     *
     * @param analyst the new analyst
     * @throws SBException if the database is connected
     * @throws SQLException for any reason
     */
    void setAnalyst(Userdef analyst) throws SQLException, SBException {
        // Workspace only. Sets the analyst on every unit, on every surface (loading them if
        // needed) and on the scheme's audit. getUnitBases returns null for unloaded units, so the
        // units must be loaded.
        if (sbdb != null && sbdb.isConnected()) {
            throw new SBException("Attempt to set analyst on connected database for scheme: " + this);
        }
        for (IGDUnitBase unit : getUnitBases()) {
            unit.setAnalyst(analyst);
        }
        for (Surface surface : getSurfaces()){
            surface.setAnalyst(analyst);
        }
        audit.setAnalyst(analyst.getUsrID());
    }

    public final boolean isSequence() {
        return igdType == 10;
    }

    public final boolean isBiozone() {
        return igdType == 4;
    }

    public final boolean isMagneto() {
        return igdType == 26;
    }

    /**
     * One coloured piece from getShadingIntervals. uAge is its top and lAge its base, both clipped
     * to the requested window; the outer class reads these private fields directly.
     */
    public static class ShadeInterval {
        private float uAge, lAge;
        Color colour;

        public ShadeInterval(float uAge, float lAge, Color col) {
            this.uAge = uAge;
            this.lAge = lAge;
            colour = col;
        }
        public float getUage() {
            return uAge;
        }
        public float getLage() {
            return lAge;
        }
        public Color getColour() {
            return colour;
        }
    }

    /** These are for use with upper and lower informal picks in reports
     *  - may be matching unit in the same scheme for correlating existing informal units
     */
    public static class UnlinkedInterval implements Comparable {
        /**
         * Compared case-sensitively when items are merged and sorted.
         */
        public final String informalName;
        /**
         * Null when no unit of the scheme has the same name ignoring case.
         */
        private Integer matchingUnitID;
        /**
         * Number of interval rows, upper and lower, that carry this name; starts at 1 for the row
         * that created the item.
         */
        private int occs;

        private UnlinkedInterval(String informalName) {
            this.informalName = informalName;
            occs = 1;
        }

        public Integer getMatchingUnitID() {
            return matchingUnitID;
        }

        public int getOccs() {
            return occs;
        }

        /**
         * Orders by informal name; any other object compares as equal.
         */
        public int compareTo(Object rhs) {
            if (rhs instanceof UnlinkedInterval) {
                return (informalName.compareTo(((UnlinkedInterval)rhs).informalName));
            }
            return 0;
        }
    }

    /** Helper class for Stratigraphic Schemes that returns matching schemes (exact matches and informal matches) */
    public static class MatchSchemes {
        /**
         * The stored scheme found by the search.
         */
        IGDScheme scheme;
        /**
         * The constructor used for a scheme's first hit sets the matching counter to 1.
         * nUniqieInformal is set only when the scheme was first found through an informal term.
         */
        int nMatches,    // how many units match exactly
            nInformalMatches, // number of informal terms that match
            nUniqieInformal; // number of unique informal terms

        public IGDScheme getScheme() {return scheme;}
        public int getNMatches() {return nMatches;}
        public int getNInformal() {return nInformalMatches;}
        public int getnUniqiueInformal() {return  nUniqieInformal;}

        private MatchSchemes(IGDScheme scheme) {
            this.scheme = scheme;
            this.nMatches = 1;
        }

        private MatchSchemes(IGDScheme scheme, int unique) {
            this.scheme = scheme;
            this.nUniqieInformal = unique;
            nInformalMatches = 1;
        }
    }

    /** Sequence type determines whether this is a depositional or genetic sequence
     */
    public enum SequenceType {
        /**
         * Each constant carries the one-character code written by storeDetails and writeXML, and a
         * description returned by toString.
         */
        DEPOSITIONAL('D', "Depositional (Vail)"),
        GENETIC('G', "Genetic (Galloway)");

        final char charType;
        final String descr;

        SequenceType(char cType, String descr) {
            this.charType = cType;
            this.descr = descr;
        }

        public char getCharType() {
            return charType;
        }

        /**
         * Any code other than G or g, including the (char)0 that getChar returns for null, maps to
         * DEPOSITIONAL.
         */
        static SequenceType get(char id) {
            switch (id) {
                case 'G': case 'g':
                    return GENETIC;
                case 'D': case 'd':
                default:
                    return DEPOSITIONAL;
            }
        }

        public static char getChar(SequenceType sqType) {
            if (sqType == null) {
                return (char)0;
            }
            return sqType.getCharType();
        }

        @Override
        public String toString() {
            return descr;
        }
    }
    /** Sorts units by hierarchy level
     */
    public static class UnitHierComparator implements Comparator<IGDUnitClass> {
        /**
         * Sorts by ascending level number, and equal levels tie; with a stable sort, tied units
         * keep their order.
         */
        public int compare(IGDUnitClass o1, IGDUnitClass o2) {
            if (o1.getHier() == o2.getHier()) {
                return 0;
            }
            return (o1.getHier() < o2.getHier()) ? -1 : 1;
        }
    }

    public static class UnitAgeComparator implements Comparator<IGDUnitClass> {
        UnitHierComparator cascade = null;

        public UnitAgeComparator(UnitHierComparator cascade) {
            this.cascade = cascade;
        }

        /**
         * Sorts by top age ascending. For equal tops the unit with the older base comes first, so
         * an enclosing unit precedes the units it encloses; remaining ties go to the cascade
         * comparator, or give 0 without one. Example: A 0-20 and B 0-10 sort A before B.
         */
        public int compare(IGDUnitClass o1, IGDUnitClass o2) {
            if (o1.getUage() < o2.getUage()) {
                return -1;
            } else if (o1.getUage() > o2.getUage()) {
                return 1;
            } else if (o1.getLage() < o2.getLage()) {
                return 1;
            } else if (o1.getLage() > o2.getLage()) {
                return -1;
            }
            if (cascade != null) {
                return cascade.compare(o1, o2);
            }
            return 0;
        }
    }

}
