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

/** J28: faults, sequence picks and environment intervals of an interpretation; events from occurrences. */
class InterpEditJobTest {

    @TempDir
    Path dir;

    static int envScheme(SBdb db, String name, String... terms) throws Exception {
        EnvScheme sch = new EnvScheme(db, 0, name);
        for (int i = 0; i < terms.length; i++) {
            sch.addRow();
            sch.setTerm(i, terms[i]);
        }
        db.addEnvScheme(sch);
        return sch.getID();
    }

    static SBdb reopen(Path dir) throws Exception {
        SBdb db = TestDb.connect(dir, false);
        db.login(TestDb.ADMIN, TestDb.PASSWORD);
        return db;
    }

    @Test
    void faultsPicksAndEnvironmentsAreStoredAndReloaded() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        Well w = LOCJobTest.newWell(db, "W1");
        w.getSamples();
        Sample s100 = w.addSample(100.0, SampleType.CU, "a");
        Sample s200 = w.addSample(200.0, SampleType.CU, "b");
        Sample s300 = w.addSample(300.0, SampleType.CU, "c");
        WellInterp wi = LOCJobTest.interp(w, db.addInterp("V1", null));
        w.loadInterp(wi);

        // a fault needs a disconformable boundary, one per sample; only a fault keeps its throw
        wi.addFault(w, s200, Boundary.FAULT, 35, "F1");
        wi.addFault(w, s300, Boundary.UNCF, 10, "U1");
        assertThrows(InvalidFieldException.class, () -> wi.addFault(w, s200, Boundary.QFAULT, 5, "F2"));
        assertThrows(InvalidFieldException.class, () -> wi.addFault(w, s100, Boundary.CONF, 5, "C"));

        IGDScheme seq = db.getIGDScheme(db.getAddIGDScheme("Sequences", "", 10, ' '));
        Surface mfs = seq.addSurface(new Surface.Builder(db).name("K10").age(70).type(Surface.SurfaceType.MFS));
        wi.addSQPick(w, s100, mfs, "top K", true, Boundary.CONF.getBndInt());

        int bathy = envScheme(db, "Bathymetry", "Inner shelf", "Outer shelf", "Bathyal");
        wi.addEnvInterval(new IGDIntervalEnv.Builder(db, s100, s200, bathy).up(1).ud(2).lp(1).ld(2), w.getWellID());
        // environment intervals may not overlap
        assertThrows(InvalidFieldException.class, () -> wi.addEnvInterval(
                new IGDIntervalEnv.Builder(db, s100, s300, bathy).up(3).ud(3).lp(3).ld(3), w.getWellID()));
        db.commit();
        db.close();

        SBdb again = reopen(dir);
        Well w2 = again.getWell(w.getWellID());
        WellInterp r = LOCJobTest.interp(w2, again.getInterp("V1"));
        w2.loadInterp(r);
        assertEquals(List.of("F1 Fault 35.0 200.0", "U1 Unconformable 0.0 300.0"), r.getFaults().stream()
                .map(f -> f.getLabel() + " " + f.getBnd() + " " + f.getThrow() + " " + f.getSample().getDepth())
                .toList());
        SQPick pick = r.getSQPicks().get(0);
        assertEquals("K10", pick.getSurface().getName());
        assertEquals("top K", pick.getInfName());
        assertEquals("?", pick.getQualifier());
        assertEquals(100, pick.getSample().getDepth(), 1e-9);
        IGDIntervalEnv env = r.getEnvs().get(0);
        assertEquals(List.of(100.0, 200.0, 1.0, 2.0), List.of(env.getTopSample().getDepth(),
                env.getBaseSample().getDepth(), (double) env.getUp(), (double) env.getLd()));
        assertEquals("Bathymetry", env.getScheme().getName());
        again.close();
    }

    @Test
    void eventsAreGeneratedFromTaxonOccurrences() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        TaxaJobTest.addCategory(db, "FORAM");
        int a = TaxaJobTest.addOk(db, "Alpha beta", "FORAM");
        int b = TaxaJobTest.addOk(db, "Gamma delta", "FORAM");
        int rw = TaxaJobTest.addOk(db, "Reworked one", "FORAM");
        int named = TaxaJobTest.addOk(db, "Named already", "FORAM");
        InterpJobTest.event(db, "Named already");
        Well w = LOCJobTest.newWell(db, "W1");
        AnalystHeader hdr = w.addAnalystHeader(TestDb.ADMIN, 'M', 1, null, null, null, null, "", 0, 0, Color.BLUE);
        w.getSamples();
        // occurrences per sample depth: Alpha 200-300, Gamma 100-400, a reworked taxon, a taxon whose name is taken
        int[][] occs = {{b}, {a, named}, {a, rw}, {b}};
        for (int i = 0; i < occs.length; i++) {
            Sample s = w.addSample(100.0 * (i + 1), SampleType.CU, "S" + i);
            Smpdtl dtl = s.addDtl(w.getWellID(), hdr, Smpdtl.AnalysisType.ANALYSED, "", "", "", "", 0, 0, 0, 0, 0, 0, 0);
            for (int id : occs[i]) {
                dtl.insertOccurrence(new TaxonOcc.Builder(db, db.getTaxon(id), id == rw ? Situation.RW : Situation.INSITU,
                        false, 0), w.getWellID(), true);
            }
        }
        WellInterp wi = LOCJobTest.interp(w, db.addInterp("V1", null));
        w.loadInterp(wi);

        List<SBEvent.Builder> nonInserts = new java.util.ArrayList<>();
        int n = wi.generateEvents(w, null, true, true, Set.of(SampleType.CU), null, null, Set.of(Discipline.MICRO),
                false, false, false, null, false, 0, nonInserts, false);
                        + e.getSample().getDepth() + " " + e.getConfidence().name()).toList() + nonInserts.stream().map(SBEvent.Builder::getName).toList());
        assertEquals(4, n);
        assertEquals(List.of("Named already"), nonInserts.stream().map(SBEvent.Builder::getName).toList());
        // a second run finds the events already there
        assertEquals(0, wi.generateEvents(w, null, true, true, Set.of(SampleType.CU), null, null,
                Set.of(Discipline.MICRO), false, false, false, null, false, 0, new java.util.ArrayList<>(), false));
        db.commit();
        db.close();

        SBdb again = reopen(dir);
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
}
