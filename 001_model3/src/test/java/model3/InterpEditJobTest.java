/*
 * Tests that build a database in the JUnit temporary directory and give a well samples and an
 * interpretation. They then add faults, sequence picks, environment intervals, chronostratigraphic
 * zones and generated events, and check both the refused inputs and the values read back. Most
 * tests commit and close the database, then reopen it from the same directory, so the assertions
 * after reopening see stored rows rather than the objects still in memory. The workspace test
 * instead links a workspace well and interpretation to database ones and stores them twice. The
 * zone test reads the depth-age curve straight from the interpretation it built, without
 * reopening.
 */
package model3;

import java.awt.Color;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.scheme.Boundary;
import com.valdetix.model3.well.analysis.Situation;
import com.valdetix.model3.well.sample.SampleType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import util.InvalidFieldException;
import util.SBException;

import static org.junit.jupiter.api.Assertions.*;

/** Faults, sequence picks and environment intervals of an interpretation; events from occurrences. */
class InterpEditJobTest {

    /**
     * JUnit gives each test a fresh directory, and TestDb.newLoggedIn and TestDb.reopen both use
     * it, so a reopened database is the one the same test wrote.
     */
    @TempDir
    Path dir;

    /**
     * Each addRow precedes the setTerm for the same index, so term i lands in row i; three terms
     * give rows 0 to 2. The returned scheme id is the one the IGDIntervalEnv builders take.
     */
    static int envScheme(SBdb db, String name, String... terms) throws Exception {
        EnvScheme sch = new EnvScheme(db, 0, name);
        for (int i = 0; i < terms.length; i++) {
            sch.addRow();
            sch.setTerm(i, terms[i]);
        }
        db.addEnvScheme(sch);
        return sch.getID();
    }

    @Test
    void faultsPicksAndEnvironmentsAreStoredAndReloaded() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        Well w = LOCJobTest.newWell(db, "W1");
        w.getSamples();
        Sample s100 = w.addSample(100.0, SampleType.CU, "a");
        Sample s200 = w.addSample(200.0, SampleType.CU, "b");
        Sample s300 = w.addSample(300.0, SampleType.CU, "c");
        // Interpretation "V1" is created in the database, wrapped for this well and loaded into it
        // before anything is added to it.
        WellInterp wi = LOCJobTest.interp(w, db.addInterp("V1", null));
        w.loadInterp(wi);

        // a fault needs a disconformable boundary, one per sample; only a fault keeps its throw
        wi.addFault(w, s200, Boundary.FAULT, 35, "F1");
        // The throw of 10 given here is read back as 0.0 after reopening, as the assertion on the
        // faults shows.
        wi.addFault(w, s300, Boundary.UNCF, 10, "U1");
        // s200 already carries F1, so a second boundary on the same sample is refused.
        assertThrows(InvalidFieldException.class, () -> wi.addFault(w, s200, Boundary.QFAULT, 5, "F2"));
        // CONF is refused even on s100, which has no boundary yet.
        assertThrows(InvalidFieldException.class, () -> wi.addFault(w, s100, Boundary.CONF, 5, "C"));

        IGDScheme seq = db.getIGDScheme(db.getAddIGDScheme("Sequences", "", 10, ' '));
        Surface mfs = seq.addSurface(new Surface.Builder(db).name("K10").age(70).type(Surface.SurfaceType.MFS));
        // After reopening, this pick reports the qualifier "?" and its surface K10 from the
        // "Sequences" scheme.
        wi.addSQPick(w, s100, mfs, "top K", true, Boundary.CONF.getBndInt());

        int bathy = envScheme(db, "Bathymetry", "Inner shelf", "Outer shelf", "Bathyal");
        // Interval s100 to s200 with up 1 and ld 2, the values read back below; the next builder
        // spans s100 to s300 and so overlaps it.
        wi.addEnvInterval(new IGDIntervalEnv.Builder(db, s100, s200, bathy).up(1).ud(2).lp(1).ld(2), w.getWellID());
        // environment intervals may not overlap
        assertThrows(InvalidFieldException.class, () -> wi.addEnvInterval(
                new IGDIntervalEnv.Builder(db, s100, s300, bathy).up(3).ud(3).lp(3).ld(3), w.getWellID()));
        // Commit comes before close so that the reopened database holds the faults, pick and
        // interval.
        db.commit();
        db.close();

        SBdb again = TestDb.reopen(dir);
        Well w2 = again.getWell(w.getWellID());
        WellInterp r = LOCJobTest.interp(w2, again.getInterp("V1"));
        w2.loadInterp(r);
        // Faults come back in the order added, F1 then U1, with the boundary shown by name.
        assertEquals(List.of("F1 Fault 35.0 200.0", "U1 Unconformable 0.0 300.0"), r.getFaults().stream()
                .map(f -> f.getLabel() + " " + f.getBnd() + " " + f.getThrow() + " " + f.getSample().getDepth())
                .toList());
        SQPick pick = r.getSQPicks().get(0);
        assertEquals("K10", pick.getSurface().getName());
        assertEquals("top K", pick.getInfName());
        assertEquals("?", pick.getQualifier());
        assertEquals(100, pick.getSample().getDepth(), 1e-9);
        IGDIntervalEnv env = r.getEnvs().get(0);
        // Top and base depths are 100 and 200, with up 1 and ld 2 widened to double so that one
        // list compares all four.
        assertEquals(List.of(100.0, 200.0, 1.0, 2.0), List.of(env.getTopSample().getDepth(),
                env.getBaseSample().getDepth(), (double) env.getUp(), (double) env.getLd()));
        assertEquals("Bathymetry", env.getScheme().getName());
        again.close();
    }

    @Test
    void genericMoveOfAnEnvironmentLeavesItStoredWhereItWas() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        Well w = LOCJobTest.newWell(db, "W1");
        w.getSamples();
        Sample s100 = w.addSample(100.0, SampleType.CU, "a");
        Sample s200 = w.addSample(200.0, SampleType.CU, "b");
        WellInterp wi = LOCJobTest.interp(w, db.addInterp("V1", null));
        w.loadInterp(wi);
        // "V2" is only the target of the refused move and is never loaded into the well.
        WellInterp wi2 = LOCJobTest.interp(w, db.addInterp("V2", null));
        int bathy = envScheme(db, "Bathymetry", "Inner shelf");
        IGDIntervalEnv env = wi.addEnvInterval(new IGDIntervalEnv.Builder(db, s100, s200, bathy).up(1).ud(1).lp(1).ld(1),
                w.getWellID());
        // environments move by moveEnv; the generic move refuses one before the database changes
        assertThrows(IllegalArgumentException.class, () -> wi.move(env, w, wi2));
        // After the refused move the interval is still the only one in V1, as it is again after
        // reopening.
        assertEquals(List.of(env), wi.getEnvs());
        db.commit();
        db.close();

        SBdb again = TestDb.reopen(dir);
        Well w2 = again.getWell(w.getWellID());
        WellInterp r = LOCJobTest.interp(w2, again.getInterp("V1"));
        w2.loadInterp(r);
        assertEquals(1, r.getEnvs().size());
        again.close();
    }

    /**
     * A throw of 12.5 checks that the fractional part survives storage.
     */
    @Test
    void faultThrowIsReloadedUnchanged() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        Well w = LOCJobTest.newWell(db, "W1");
        w.getSamples();
        Sample s200 = w.addSample(200.0, SampleType.CU, "b");
        WellInterp wi = LOCJobTest.interp(w, db.addInterp("V1", null));
        w.loadInterp(wi);
        wi.addFault(w, s200, Boundary.FAULT, 12.5, "F1");
        db.commit();
        db.close();

        SBdb again = TestDb.reopen(dir);
        Well w2 = again.getWell(w.getWellID());
        WellInterp r = LOCJobTest.interp(w2, again.getInterp("V1"));
        w2.loadInterp(r);
        assertEquals(12.5, r.getFaults().get(0).getThrow(), 1e-9);
        again.close();
    }

    @Test
    void eventsAreGeneratedFromTaxonOccurrences() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        // Four taxa share the FORAM category; "Named already" gets an event through
        // InterpJobTest.event before any occurrence exists.
        TaxaJobTest.addCategory(db, "FORAM");
        int a = TaxaJobTest.addOk(db, "Alpha beta", "FORAM");
        int b = TaxaJobTest.addOk(db, "Gamma delta", "FORAM");
        int rw = TaxaJobTest.addOk(db, "Reworked one", "FORAM");
        int named = TaxaJobTest.addOk(db, "Named already", "FORAM");
        InterpJobTest.event(db, "Named already");
        Well w = LOCJobTest.newWell(db, "W1");
        // The analyst header is passed to every addDtl below.
        AnalystHeader hdr = w.addAnalystHeader(TestDb.ADMIN, 'M', 1, null, null, null, null, "", 0, 0, Color.BLUE);
        w.getSamples();
        // occurrences per sample depth: Alpha 200-300, Gamma 100-400, a reworked taxon, a taxon whose name is taken
        int[][] occs = {{b}, {a, named}, {a, rw}, {b}};
        for (int i = 0; i < occs.length; i++) {
            Sample s = w.addSample(100.0 * (i + 1), SampleType.CU, "S" + i);
            // Each sample gets one ANALYSED detail, which holds that sample's occurrences.
            Smpdtl dtl = s.addDtl(w.getWellID(), hdr, Smpdtl.AnalysisType.ANALYSED, "", "", "", "", 0, 0, 0, 0, 0, 0, 0);
            for (int id : occs[i]) {
                // Only rw is inserted as reworked; every other occurrence is in situ.
                dtl.insertOccurrence(new TaxonOcc.Builder(db, db.getTaxon(id), id == rw ? Situation.RW : Situation.INSITU,
                        false, 0), w.getWellID(), true);
            }
        }
        WellInterp wi = LOCJobTest.interp(w, db.addInterp("V1", null));
        w.loadInterp(wi);

        List<SBEvent.Builder> nonInserts = new java.util.ArrayList<>();
        // Events are generated from CU samples of the MICRO discipline only; builders not inserted
        // are added to nonInserts.
        int n = wi.generateEvents(w, null, true, true, Set.of(SampleType.CU), null, null, Set.of(Discipline.MICRO),
                false, false, false, null, false, 0, nonInserts, false);
        // Four events means a top and a base for Alpha and for Gamma; "Named already" lands in
        // nonInserts, and the reworked taxon yields none.
        assertEquals(4, n);
        assertEquals(List.of("Named already"), nonInserts.stream().map(SBEvent.Builder::getName).toList());
        // a second run finds the events already there
        assertEquals(0, wi.generateEvents(w, null, true, true, Set.of(SampleType.CU), null, null,
                Set.of(Discipline.MICRO), false, false, false, null, false, 0, new java.util.ArrayList<>(), false));
        // A commit and reopen follow, so the event depths and confidences are checked from
        // storage.
        db.commit();
        db.close();

        SBdb again = TestDb.reopen(dir);
        Well w2 = again.getWell(w.getWellID());
        WellInterp r = LOCJobTest.interp(w2, again.getInterp("V1"));
        w2.loadInterp(r);
        // a top in the first analysed sample and a base in the last are only possible
        assertEquals(List.of("Gamma delta TOP 100.0 POSSIBLE", "Alpha beta TOP 200.0 CONFIDENT",
                "Alpha beta BASE 300.0 CONFIDENT", "Gamma delta BASE 400.0 POSSIBLE"),
                r.getEventsByDepth().stream().map(e -> e.getSbEvent().getName() + " " + e.getTypeObj().name() + " "
                        + e.getSample().getDepth() + " " + e.getConfidence().name()).toList());
        again.close();
    }

    @Test
    void workspaceEnvironmentsAndFaultsAreStored() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        // The database well's code C1 and name "Alpha 1" are what the workspace well is later
        // matched against.
        Well dbWell = db.addWell(WorkspaceStoreJobTest.header("C1", "Alpha 1"));
        int bathy = envScheme(db, "Bathymetry", "Inner shelf", "Outer shelf");
        db.commit();

        // fillEnvScheme copies the bathy scheme into the workspace, so the workspace builders can
        // use the same id.
        SBdb ws = WorkspaceStoreJobTest.workspace(db);
        ws.fillEnvScheme(db, bathy);
        // The workspace well's three samples sit at 100, 200 and 300.
        WsWell w = WorkspaceStoreJobTest.wsWell(ws, "C1", "Alpha 1", 100, 200, 300);
        // Workspace interpretation 0 is linked to database interpretation 0, the one the reload
        // reads.
        ws.getInterp(0).setLink(db.getInterp(0));
        WellInterp wsInterp = w.getAddInterp(ws.getInterp(0));
        List<Sample> s = w.getSamples();
        wsInterp.insertEnv(new IGDIntervalEnv.Builder(ws, s.get(0), s.get(1), bathy).up(1).ud(1).lp(2).ld(2));
        // Top and base are the same sample, giving the single-depth interval 300.0-300.0.
        wsInterp.insertEnv(new IGDIntervalEnv.Builder(ws, s.get(2), s.get(2), bathy).up(2).ud(2).lp(2).ld(2));
        // addFault writes to the database; a workspace fault is built and inserted
        wsInterp.insert(new Fault(ws, s.get(1), Boundary.FAULT, 20, "F1", new Audit()));
        // match must link to the very same Well object as dbWell, as assertSame checks.
        w.match(db, true);
        assertSame(dbWell, w.getLink());
        // Only samples, environments and faults are stored.
        Set<Integer> types = new HashSet<>(Set.of(SBdb.DTSAMPLES, SBdb.DTENV, SBdb.DTFAULTS));
        w.store(types);
        w.store(types);     // a second store adds nothing
        db.commit();
        db.close();

        SBdb again = TestDb.reopen(dir);
        Well r = again.getWell(dbWell.getWellID());
        WellInterp ri = LOCJobTest.interp(r, again.getInterp(0));
        r.loadInterp(ri);
        // Exactly two environments and one fault come back, so the second store added no
        // duplicates.
        assertEquals(List.of("100.0-200.0 1/2", "300.0-300.0 2/2"), ri.getEnvs().stream()
                .map(e -> e.getTopSample().getDepth() + "-" + e.getBaseSample().getDepth() + " " + e.getUp() + "/" + e.getLd())
                .toList());
        assertEquals(List.of("F1 200.0"), ri.getFaults().stream()
                .map(f -> f.getLabel() + " " + f.getSample().getDepth()).toList());
        again.close();
    }

    @Test
    void chronostratigraphicZonesGiveTheGeneratedDepthAgeCurve() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        // Scheme type 3 is the same type passed to each IGDIntervalZone.Builder below.
        IGDScheme gts = db.getIGDScheme(db.getAddIGDScheme("GTS", "", 3, ' '));
        // Ages run top then base: Eocene 33.9-56.0, Paleocene 56.0-66.0, then a gap to Campanian
        // 72.1-83.6; Undated has no ages.
        IGDUnitBase eoc = gts.addUnit(new IGDUnit.Builder(db).age(33.9, 56.0).name("Eocene").hier(1));
        IGDUnitBase pal = gts.addUnit(new IGDUnit.Builder(db).age(56.0, 66.0).name("Paleocene").hier(1));
        IGDUnitBase cmp = gts.addUnit(new IGDUnit.Builder(db).age(72.1, 83.6).name("Campanian").hier(1));
        IGDUnitBase undated = gts.addUnit(new IGDUnit.Builder(db).name("Undated").hier(1));
        Well w = LOCJobTest.newWell(db, "W1");
        w.getSamples();
        Sample[] s = new Sample[5];
        for (int i = 0; i < s.length; i++) {
            s[i] = w.addSample(100.0 * (i + 1), SampleType.CU, "s" + i);
        }
        WellInterp wi = LOCJobTest.interp(w, db.addInterp("V1", null));
        w.loadInterp(wi);
        // With no zones yet, the generated curve is an empty Optional.
        assertTrue(wi.getGeneratedDepthAgeCurve().isEmpty());

        IGDUnitBase[] units = {eoc, pal, cmp, undated};
        for (int i = 0; i < units.length; i++) {
            // Zone i spans s[i] to s[i+1]: Eocene 100-200, Paleocene 200-300, Campanian 300-400,
            // Undated 400-500. So 200 gets a single node at 56.0, 300 gets 66.0 with boundary 4
            // and then 72.1 with boundary 3, and 500 gets none.
            wi.addZone(new IGDIntervalZone.Builder(db, 3, s[i], s[i + 1], 1, gts.getSchID())
                    .uppZone(units[i].getUnitID()), w);
        }
        // adjacent zones share a node; an age gap at one depth gives two nodes, the upper disconformable;
        // a zone without ages adds none
        assertEquals(List.of("100.0 33.9 3", "200.0 56.0 3", "300.0 66.0 4", "300.0 72.1 3", "400.0 83.6 3"),
                wi.getGeneratedDepthAgeCurve().orElseThrow().getNodes().stream()
                        .map(n -> n.getDepth() + " " + n.getAge() + " " + n.getBnd()).toList());
    }
}
