/*
 * Checks interpretation versions (InterpHdr) and what a well's interpretation holds. Versions are
 * added, found by name in any case, and deleted. Events, zones, biostratigraphic comments and
 * interval comments are added, with duplicates and overlaps refused, and then read back after
 * reconnecting. Events are generated from comment text against a composite standard, and a
 * depth/age curve is derived from them.
 */
package model3;

import java.nio.file.Path;
import java.util.List;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.event.EventType;
import com.valdetix.model3.scheme.Confidence;
import com.valdetix.model3.well.sample.SampleType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import util.InvalidFieldException;

import static org.junit.jupiter.api.Assertions.*;

class InterpJobTest {

    @TempDir
    Path dir;

    /**
     * The event allows both TOP and BASE types, so the same event can be placed as either.
     */
    static SBEvent event(SBdb db, String name) throws Exception {
        return db.addSBEvent(new SBEvent.Builder().name(name)
                .setUpType(EventType.TOP, true, null, null).setUpType(EventType.BASE, true, null, null));
    }

    @Test
    void versionsAreAddedFoundAndDeleted() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        InterpHdr zeta = db.addInterp("Zeta", null);
        InterpHdr alpha = db.addInterp("Alpha", null);
        // A name that differs from "Zeta" only in case is refused.
        assertThrows(InvalidFieldException.class, () -> db.addInterp("zeta", null));
        // Passing an existing version ID returns that version's header as it is; no "other"
        // version is made.
        assertSame(zeta, db.addInterp("other", zeta.getInterpID()));
        // Alpha comes before Zeta although it was added later, and an entry with ID 0 leads the
        // list.
        assertEquals(List.of(0, alpha.getInterpID(), zeta.getInterpID()),
                db.getInterps().stream().map(InterpHdr::getInterpID).toList());
        assertSame(zeta, db.getInterp("ZETA"));
        Well w = LOCJobTest.newWell(db, "W1");
        WellInterp wi = LOCJobTest.interp(w, zeta);
        // A second getAddInterp call returns the same WellInterp, and getInterp finds it by ID.
        assertSame(wi, w.getAddInterp(zeta));
        assertSame(wi, w.getInterp(zeta.getInterpID()));
        // Deletion is allowed even though W1 holds an interpretation, still empty, for this
        // version.
        assertTrue(db.canDeleteInterp(zeta.getInterpID()));
        db.deleteInterp(zeta.getInterpID());
        assertNull(db.getInterp(zeta.getInterpID()));
        db.commit();
        db.close();

        // A new connection shows that the deletion was committed.
        SBdb again = TestDb.connect(dir, false);
        again.login(TestDb.ADMIN, TestDb.PASSWORD);
        assertNull(again.getInterp("Zeta"));
        assertEquals(alpha.getInterpID(), again.getInterp("alpha").getInterpID());
        again.close();
    }

    @Test
    void interpretationIsEditedAndReloaded() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        Well w = LOCJobTest.newWell(db, "W1");
        // The sample list is fetched before samples are added.
        w.getSamples();
        Sample s100 = w.addSample(100.0, SampleType.CU, "a");
        Sample s200 = w.addSample(200.0, SampleType.CU, "b");
        Sample s300 = w.addSample(300.0, SampleType.CU, "c");
        InterpHdr v1 = db.addInterp("V1", null);
        WellInterp wi = LOCJobTest.interp(w, v1);
        // The interpretation is loaded before events are added to it.
        w.loadInterp(wi);
        SBEvent ab = event(db, "Alpha beta");
        SBEvent cd = event(db, "Gamma delta");

        // events: a repeat is refused, an update moves it, a delete removes it
        WellEvent e1 = wi.addEvent(w, s100, ab, EventType.TOP, Discipline.MICRO, TestDb.ADMIN, null, null, null, null,
                Confidence.CONFIDENT, null, null);
        // The same event, type and sample a second time is refused.
        assertThrows(InvalidFieldException.class, () -> wi.addEvent(w, s100, ab, EventType.TOP, Discipline.MICRO,
                TestDb.ADMIN, null, null, null, null, Confidence.CONFIDENT, null, null));
        WellEvent e2 = wi.addEvent(w, s200, cd, EventType.BASE, Discipline.MICRO, TestDb.ADMIN, null, null, null, null,
                Confidence.CONFIDENT, null, null);
        // The copied builder keeps e1's other fields and moves it to the 300 sample; the returned
        // event replaces e1 in getEvents.
        WellEvent moved = wi.updateEvent(e1, WellEvent.Builder.copyOf(e1).event(ab).sample(s300), w.getWellID());
        wi.deleteEvents(List.of(e2), w.getWellID());
        assertEquals(List.of(moved), wi.getEvents());

        // zones: an interval overlapping another of the same scheme and rank is refused
        int schID = db.getAddIGDScheme("Zones", "", 4, Discipline.MICRO.getChar());
        // The arguments are IGD type 4, top sample, base sample, rank 1 and the scheme. Z1 spans
        // 100 to 200.
        wi.addZone(new IGDIntervalZone.Builder(db, 4, s100, s200, 1, schID).uppInf("Z1"), w);
        // 100 to 300 overlaps Z1 and is refused.
        assertThrows(InvalidFieldException.class,
                () -> wi.addZone(new IGDIntervalZone.Builder(db, 4, s100, s300, 1, schID).uppInf("Z2"), w));
        // 200 to 300 only touches Z1 at 200 and is accepted.
        wi.addZone(new IGDIntervalZone.Builder(db, 4, s200, s300, 1, schID).uppInf("Z3"), w);

        wi.addBiocom(new Biocom.Builder(db, Discipline.MICRO, db.getUserID(), s100, "rich fauna"), w.getWellID());
        // A second comment at the same sample, with the same discipline and user, is refused.
        assertThrows(InvalidFieldException.class, () -> wi.addBiocom(
                new Biocom.Builder(db, Discipline.MICRO, db.getUserID(), s100, "again"), w.getWellID()));
        // IGD type 0 with top 100 and base 250; the zone note added next has type 4 at the same
        // top.
        wi.addIntcom(w, new Intcom.Builder(db, 0, 100).baseDepth(250).comments("barren interval"));
        // deleting a comment of another IGD type at the same top depth leaves this one
        Intcom zoneNote = wi.addIntcom(w, new Intcom.Builder(db, 4, 100).baseDepth(200).comments("zone note"));
        // After reconnecting, type 0 still has its comment and type 4 has none.
        wi.deleteIntcoms(w.getWellID(), List.of(zoneNote));
        db.commit();
        db.close();

        SBdb again = TestDb.connect(dir, false);
        again.login(TestDb.ADMIN, TestDb.PASSWORD);
        Well w2 = again.getWell(w.getWellID());
        WellInterp r = LOCJobTest.interp(w2, again.getInterp("V1"));
        w2.loadInterp(r);
        assertEquals(1, r.getEvents().size());
        // The moved event is read back at the 300 sample.
        assertEquals(300, r.getEvents().get(0).getSample().getDepth(), 1e-9);
        assertEquals(List.of("Z1", "Z3"), r.getIGDList(4).stream().map(IGDIntervalZone::getUppInf).toList());
        assertEquals("rich fauna", r.getComments().get(0).getText());
        assertEquals("barren interval", r.getIntcoms(0).get(0).getComments());
        assertTrue(r.getIntcoms(4).isEmpty());
        again.close();
    }

    @Test
    void eventsFromCommentsGiveTheDepthAgeCurve() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        Well w = LOCJobTest.newWell(db, "W1");
        w.getSamples();
        Sample s100 = w.addSample(100.0, SampleType.CU, "a");
        Sample s200 = w.addSample(200.0, SampleType.CU, "b");
        WellInterp wi = LOCJobTest.interp(w, db.addInterp("V1", null));
        w.loadInterp(wi);
        SBEvent ab = event(db, "Alpha beta");
        SBEvent cd = event(db, "Gamma delta");
        // The standard places Alpha beta TOP at CSU 10 and Gamma delta BASE at CSU 20; these
        // become the curve's ages.
        CompositeStandard std = db.addCompositeStandard("Std", 0, 100, 0, 100, true, List.of(
                new CompositeStandardEvent.Builder().event(ab).type(EventType.TOP).csu(10),
                new CompositeStandardEvent.Builder().event(cd).type(EventType.BASE).csu(20)),
                new Audit(), 0, null);
        // FDO gives a TOP event and LDO gives a BASE event, each at the depth of the comment's
        // sample.
        wi.addBiocom(new Biocom.Builder(db, Discipline.MICRO, db.getUserID(), s100, "FDO A. beta, rare pyrite"),
                w.getWellID());
        wi.addBiocom(new Biocom.Builder(db, Discipline.MICRO, db.getUserID(), s200, "LDO Gamma delta (common)"),
                w.getWellID());

        // "A. beta" is the abbreviated binomial, the bracket is stripped, a text without a type word is skipped
        wi.generateEventsFromComments(wi.getComments(), std, w);
        assertEquals(List.of("Alpha beta TOP 100.0", "Gamma delta BASE 200.0"), wi.getEventsByDepth().stream()
                .map(e -> e.getSbEvent().getName() + " " + e.getTypeObj().name() + " " + e.getSample().getDepth())
                .toList());

        // The curve takes the events' depths and the standard's CSUs as ages, so 150 m, halfway
        // between 100 and 200, gives age 15.
        wi.deriveLOC(null, w, std);
        assertEquals(List.of(100.0, 200.0), wi.getLOC().getNodes().stream().map(n -> n.getDepth()).toList());
        assertEquals(15, wi.getLOC().getAge(150.0, true), 1e-9);
        // Deriving a second time, once a curve exists, is refused.
        assertThrows(IllegalArgumentException.class, () -> wi.deriveLOC(null, w, std));
    }
}
