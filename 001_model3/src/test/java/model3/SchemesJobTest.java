/*
 * Tests stratigraphic IGD schemes and palaeo-environment schemes. For IGD schemes it covers units
 * and their level rules, lookup by name, age and ID after reopening, parent and child links,
 * workspace ID allocation, status against a linked stored scheme, and deletion. For environment
 * schemes it covers storage, copying between workspace and database, use by a well interval, and
 * deletion. Database changes are committed and read back through TestDb.reopen; the ID and copy
 * checks use workspace databases made with new SBdb(db).
 */
package model3;

import java.awt.Color;
import java.nio.file.Path;
import java.util.List;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.well.WellHeader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import util.InvalidFieldException;
import util.SBException;
import util.status.SbugsStatus;

import static org.junit.jupiter.api.Assertions.*;

/** Stratigraphic (IGD) schemes and palaeo-environment schemes. */
class SchemesJobTest {

    /**
     * JUnit fills this with a new directory for each test method, so each test opens its own
     * database.
     */
    @TempDir
    Path dir;

    /**
     * The first age is the upper and smaller bound, for example Paleogene 23.0 to 66.0.
     */
    static IGDUnitBase.Builder unit(SBdb db, int hier, String name, double uAge, double lAge) {
        return new IGDUnit.Builder(db).age(uAge, lAge).hier(hier).name(name);
    }

    @Test
    void igdSchemesWithUnitsParentsChildrenAndDelete() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        // The name match ignores case, so the second call returns the same ID; the scheme keeps
        // its first comment, as c2.getComments() shows after reopening.
        int chronoID = db.getAddIGDScheme("GTS", "time scale", 3, ' ');
        assertEquals(chronoID, db.getAddIGDScheme("gts", "again", 3, ' '));
        IGDScheme chrono = db.getIGDScheme(chronoID);
        chrono.addUnit(unit(db, 1, "Paleogene", 23.0, 66.0));
        chrono.addUnit(unit(db, 1, "Neogene", 2.58, 23.0));
        // Miocene at level 2 lies within Neogene's span and is accepted, unlike the overlapping
        // level-1 units below.
        chrono.addUnit(unit(db, 2, "Miocene", 5.33, 23.0));
        // same level: overlapping ages or a repeated name are refused
        assertThrows(InvalidFieldException.class, () -> chrono.addUnit(unit(db, 1, "Bad", 20.0, 30.0)));
        // The span 0 to 2.58 overlaps nothing, so the refusal comes from the name, which differs
        // from Neogene only in case.
        assertThrows(InvalidFieldException.class, () -> chrono.addUnit(unit(db, 1, "neogene", 0.0, 2.58)));

        // The NN zones scheme is stored with the chrono scheme as its parent; the palynology
        // scheme has parent 0 and is returned by no getSchemeChildren call here.
        IGDScheme nanno = db.addIGDScheme(storedScheme(db, 4, "NN zones", Discipline.MICRO, chronoID));
        db.addIGDScheme(storedScheme(db, 4, "Palyno zones", Discipline.PALY, 0));
        // The type 26 scheme is the one getMagnetoSchemes returns after reopening.
        int magID = db.getAddIGDScheme("Polarity", "", 26, ' ');
        db.commit();
        db.close();

        SBdb db2 = TestDb.reopen(dir);
        // The lookup is by name and type, and finds the ID created before the close.
        IGDScheme c2 = db2.getIGDScheme("GTS", 3);
        assertEquals(chronoID, c2.getSchID());
        assertEquals("time scale", c2.getComments());
        // The level plus the upper and lower ages select Miocene rather than Neogene, which shares
        // the lower age 23.0.
        assertEquals("Miocene", c2.findUnit(2, 5.33, 23.0).getName());
        // Age 30.0 falls inside Paleogene's 23 to 66.
        assertEquals("Paleogene", c2.findUnit(30.0).getName());
        IGDUnit neogene = c2.findUnit("Neogene");
        assertTrue(db2.findUnit(chronoID, neogene.getUnitID()).isPresent());
        // An unknown unit ID gives an empty Optional, and an unknown scheme ID gives an empty unit
        // list.
        assertTrue(db2.findUnit(chronoID, 9999).isEmpty());
        assertEquals(c2.getUnits().size(), db2.getUnits(chronoID).size());
        assertTrue(db2.getUnits(9999).isEmpty());
        // The Polarity scheme (type 26) does not appear in this list, only the other three.
        assertEquals(List.of("GTS", "NN zones", "Palyno zones"),
                db2.getIGDSchemes().stream().map(IGDScheme::getName).toList());
        // The discipline filter leaves out the PALY scheme.
        assertEquals(List.of("NN zones"),
                db2.getBiozoneSchemes(Discipline.MICRO).stream().map(IGDScheme::getName).toList());
        assertEquals(List.of(magID), db2.getMagnetoSchemes().stream().map(IGDScheme::getSchID).toList());
        assertEquals(List.of(chronoID), db2.getChronoSchemeParents().stream().map(IGDScheme::getSchID).toList());
        // The child list holds the NN zones scheme because it was stored with chronoID as its
        // parent; each element is cast back to IGDScheme.
        assertEquals(List.of(nanno.getSchID()),
                db2.getSchemeChildren(chronoID).stream().map(s -> ((IGDScheme) s).getSchID()).toList());

        db2.deleteIGDScheme(db2.getIGDScheme(nanno.getSchID()));
        db2.commit();
        db2.close();
        SBdb db3 = TestDb.reopen(dir);
        assertNull(db3.getIGDScheme(nanno.getSchID()));
        // Deleting the child scheme leaves the parent and its three units as they were.
        assertEquals(3, db3.getIGDScheme(chronoID).getUnits().size());
        db3.close();
    }

    /**
     * The scheme is built with the given parent, written with storeDetails, and then returned for
     * addIGDScheme to register.
     */
    static IGDScheme storedScheme(SBdb db, int type, String name, Discipline disc, int parent) throws Exception {
        IGDScheme s = new IGDScheme(db, type, name, "", disc, null, parent);
        s.storeDetails();
        return s;
    }

    @Test
    void workspaceSchemeIdsAreUniqueOverTypes() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = new SBdb(db);
        // Workspace scheme IDs run 1, 2 across the two types rather than per type.
        IGDScheme a = ws.addIGDScheme(3, "Chrono", "");
        IGDScheme b = ws.addIGDScheme(4, "Zones", "");
        assertEquals(List.of(1, 2), List.of(a.getSchID(), b.getSchID()));
        // The type 4 scheme reads back as MICRO, although no discipline was given.
        assertEquals(Discipline.MICRO, b.getDiscipline());
        assertSame(b, ws.getIGDScheme(2));
        // This overload throws IllegalStateException when called on the database rather than on a
        // workspace.
        assertThrows(IllegalStateException.class, () -> db.addIGDScheme(3, "X", ""));
        // Type 7 is refused with an SBException.
        assertThrows(SBException.class, () -> ws.addIGDScheme(7, "Unknown", ""));
        db.close();
    }

    @Test
    void lithostratUnitWithUnsetEastXIsPartlyStoredAgainstItsLink() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        IGDScheme stored = db.getIGDScheme(db.getAddIGDScheme("North Sea", "", 2, ' '));
        // Four ages matched by four x values; the stored unit's east values are 0.5.
        double[] ages = {55, 55, 58, 58};
        stored.addUnit(new LithostratUnit.Builder(db).x(new float[] {0f, 0.5f, 0.5f, 0f}).age(ages).hier(4).name("Lista"));
        SBdb ws = new SBdb(db);
        IGDScheme local = ws.addIGDScheme(2, "North Sea", "");
        // The local unit gets the same ages, level and name, but no x values.
        local.addUnit(new LithostratUnit.Builder(ws).age(ages).hier(4).name("Lista"));
        local.setLink(stored);
        // the local east x is unset (1.0): the link fills it in
        assertEquals(SbugsStatus.PARTSTORED, local.getLithostratUnits().get(0).getStatus());
        db.close();
    }

    @Test
    void envSchemesStoredCopiedUsedAndDeleted() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        // ID 0 before the scheme is stored; a positive ID is checked after commit.
        EnvScheme bathy = new EnvScheme(db, 0, "Bathymetry");
        String[] terms = {"Inner shelf", "Outer shelf", "Bathyal"};
        // Each row is added before its term is set at index i, so the terms go in as Inner shelf,
        // Outer shelf, Bathyal.
        for (int i = 0; i < terms.length; i++) {
            bathy.addRow();
            bathy.setTerm(i, terms[i]);
        }
        bathy.setColour(2, Color.BLUE);
        db.addEnvScheme(bathy);
        // A second scheme with the same name is refused.
        assertThrows(SBException.class, () -> db.addEnvScheme(new EnvScheme(db, 0, "Bathymetry")));
        // a workspace scheme copied into the database
        SBdb ws = new SBdb(db);
        EnvScheme sal = new EnvScheme(ws, 1, "Salinity");
        sal.addRow();
        sal.setTerm(0, "Brackish");
        ws.addEnvScheme(sal);
        // createCopy into the database yields a scheme that is added under the Salinity name.
        db.addEnvScheme(EnvScheme.createCopy(sal, db));
        db.commit();
        int bathyID = bathy.getID();
        assertTrue(bathyID > 0);
        db.close();

        SBdb db2 = TestDb.reopen(dir);
        assertEquals(List.of("Bathymetry", "Salinity"), db2.getEnvSchemes().stream().map(EnvScheme::getName).sorted().toList());
        EnvScheme b2 = db2.getEnvScheme("Bathymetry");
        // Lookup by name and by ID return the same object.
        assertSame(b2, db2.getEnvScheme(bathyID));
        assertEquals(3, b2.getNClasses());
        // Index 2 returns Outer shelf, which was set at index 1, and Salinity's term set at index
        // 0 is read at 1: after reopening, terms are read one-based.
        assertEquals("Outer shelf", b2.getTerm(2));
        assertEquals("Brackish", db2.getEnvScheme("Salinity").getTerm(1));
        // database to workspace keeps the ID and links back
        SBdb ws2 = new SBdb(db2);
        EnvScheme copy = EnvScheme.createCopy(b2, ws2);
        assertEquals(bathyID, copy.getID());
        assertSame(b2, copy.getLink());

        WellHeader h = new WellHeader();
        h.setWellCode("W1");
        h.setWellName("W1");
        h.setCountry("Norway");
        Well w = db2.addWell(h);
        // The sample list and the interpretations are loaded before samples and an interpretation
        // are added.
        w.getSamples();
        w.loadInterps();
        Sample s1 = w.addSample(1000.0, null, "DC", "S1");
        Sample s2 = w.addSample(1200.0, null, "DC", "S2");
        WellInterp wi = w.getAddInterp(db2.addInterp("V1", null));
        assertFalse(db2.hasEnvSchemeOccs(b2));
        // The interval runs from s1 to s2 on the Bathymetry scheme, with values 2 and 3 given to
        // the builder.
        wi.addEnvInterval(new IGDIntervalEnv.Builder(db2, s1, s2, bathyID).up(2).ud(2).lp(3).ld(3), w.getWellID());
        // The scheme reports occurrences once an interval uses it; Salinity, used by none, reports
        // none.
        assertTrue(db2.hasEnvSchemeOccs(b2));
        assertFalse(db2.hasEnvSchemeOccs(db2.getEnvScheme("Salinity")));

        // The scheme is deleted, and after reopening only Salinity remains.
        db2.deleteEnvScheme(b2);
        db2.commit();
        db2.close();
        SBdb db3 = TestDb.reopen(dir);
        assertNull(db3.getEnvScheme("Bathymetry"));
        assertEquals(1, db3.getEnvSchemes().size());
        db3.close();
    }
}
