/*
 * Checks composite standards across reopened databases. It covers adding one with events, names
 * unique regardless of case, and the event types an event permits. It also covers recalibration
 * onto a new chronostratigraphic scale, copying, and deleting standards and their events. The
 * second test checks that an update widens the range to the events and that an edited CSU is
 * stored as given.
 */
package model3;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import com.valdetix.model3.event.EventType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import util.InvalidFieldException;

import static org.junit.jupiter.api.Assertions.*;

/** Composite standards. */
class CompositeStandardJobTest {

    @TempDir
    Path dir;

    /**
     * The scheme holds one Miocene unit from mioceneTop to 20.0. Two scales built here differ only
     * in the top of that unit, and each is found again by name and the value 3.
     */
    static IGDScheme chrono(SBdb db, String name, double mioceneTop) throws Exception {
        IGDScheme s = db.getIGDScheme(db.getAddIGDScheme(name, "", 3, ' '));
        s.addUnit(new IGDUnit.Builder(db).age(mioceneTop, 20.0).hier(1).name("Miocene"));
        return s;
    }

    /**
     * The builder carries the event, type and CSU. The events helper sorts "name type csu"
     * strings, so comparisons do not depend on load order.
     */
    static CompositeStandardEvent.Builder ev(SBEvent e, EventType type, double csu) {
        return new CompositeStandardEvent.Builder().event(e).type(type).csu(csu);
    }

    /** "name type csu" of each own event, sorted */
    static List<String> events(CompositeStandard std) throws Exception {
        std.loadEvents();
        return std.getEvents(false).stream().map(e -> e.getEvent().getName() + " " + e.getType().name() + " " + e.getCSU())
                .sorted().collect(Collectors.toList());
    }

    @Test
    void addRecalibrateCopyDelete() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        IGDScheme oldScale = chrono(db, "Old scale", 10.0);
        IGDScheme newScale = chrono(db, "New scale", 12.0);
        SBEvent foo = db.addSBEvent(new SBEvent.Builder().name("Foo"));
        // Ash is set up so that a TOP is refused for it, while its SINGLE is accepted.
        SBEvent ash = db.addSBEvent(new SBEvent.Builder().name("Ash").setUpType(EventType.TOP, false, null, null)
                .setUpType(EventType.BASE, false, null, null).setUpType(EventType.SINGLE, true, null, null));
        // CS1 spans 0–30 and is tied to the old scale. Its events sit at CSU 15, 20 and 25.
        CompositeStandard cs = db.addCompositeStandard("CS1", 0, 30, 0, 0, true,
                List.of(ev(foo, EventType.TOP, 15), ev(ash, EventType.SINGLE, 20), ev(foo, EventType.BASE, 25)),
                null, oldScale.getSchID(), null);
        // names are unique ignoring case; an event can only take a type it permits
        assertThrows(InvalidFieldException.class, () -> db.addCompositeStandard("cs1", 0, 30, 0, 0, true,
                List.of(), null, 0, null));
        assertThrows(IllegalStateException.class, () -> db.addCompositeStandard("CS2", 0, 30, 0, 0, true,
                List.of(ev(ash, EventType.TOP, 5)), null, 0, null));
        db.commit();
        int csID = cs.getStdID();
        db.close();

        SBdb db2 = TestDb.reopen(dir);
        // A lower-case lookup finds CS1, and a lookup by ID returns the same cached object.
        CompositeStandard cs2 = db2.getCompositeStandard("cs1");
        assertEquals(csID, cs2.getStdID());
        assertSame(cs2, db2.getCompositeStandard(csID));
        assertEquals(List.of("Ash SINGLE 20.0", "Foo BASE 25.0", "Foo TOP 15.0"), events(cs2));

        // 15 Ma lies half way through the old Miocene (10-20), so half way through the new one (12-20)
        CompositeStandard recal = db2.recalibrateComposite(cs2, db2.getIGDScheme("Old scale", 3),
                db2.getIGDScheme("New scale", 3), "CS1 new scale");
        // Only Foo TOP moves: 15 sits at fraction 0.5 of 10–20, and 12 + 0.5 × 8 gives 16. Ash at
        // 20 and Foo BASE at 25 keep their values.
        assertEquals(newScale.getSchID(), recal.getParentSchID());
        assertEquals(List.of("Ash SINGLE 20.0", "Foo BASE 25.0", "Foo TOP 16.0"), events(recal));

        CompositeStandard copy = db2.copyCompositeStandard(cs2, "CS1 copy");
        assertEquals(events(cs2), events(copy));
        // A copy named "cs1 COPY" fails because a standard of that name, ignoring case, already
        // exists.
        assertThrows(InvalidFieldException.class, () -> db2.copyCompositeStandard(cs2, "cs1 COPY"));
        db2.deleteCompositeStandard(copy);
        db2.commit();
        db2.close();

        SBdb db3 = TestDb.reopen(dir);
        assertEquals(List.of("CS1", "CS1 new scale"),
                db3.getCompositeStandards().stream().map(CompositeStandard::getName).sorted().toList());
        assertEquals(List.of("Ash SINGLE 20.0", "Foo BASE 25.0", "Foo TOP 16.0"),
                events(db3.getCompositeStandard("CS1 new scale")));
        // After reopening, the deleted copy's ID resolves to null.
        assertNull(db3.getCompositeStandard(copy.getStdID()));

        // deleting events removes single events as well as tops and bases
        CompositeStandard cs3 = db3.getCompositeStandard("CS1 new scale");
        // Everything except the BASE is deleted, so the single Ash event goes along with Foo TOP.
        cs3.deleteEvents(cs3.getEvents(false).stream().filter(e -> e.getType() != EventType.BASE)
                .collect(Collectors.toCollection(java.util.LinkedList::new)));
        db3.commit();
        db3.close();
        assertEquals(List.of("Foo BASE 25.0"), events(TestDb.reopen(dir).getCompositeStandard("CS1 new scale")));
    }

    @Test
    void updateWidensTheRangeToItsEventsAndAnEditStoresTheCsuGiven() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBEvent foo = db.addSBEvent(new SBEvent.Builder().name("Foo"));
        List<CompositeStandardEvent.Builder> evs = List.of(ev(foo, EventType.TOP, 15), ev(foo, EventType.BASE, 25));
        // CS1 is added spanning 0–30, with events at 15 and 25.
        CompositeStandard cs = db.addCompositeStandard("CS1", 0, 30, 0, 0, true, evs, null, 0, null);
        // a range narrower than the events is widened to them
        cs.update("CS1", 0, 10, 0, 0, true, evs, 0, null);
        // ages 0-100 over CSU 0-1000: the edit is given a CSU
        CompositeStandard csu = db.addCompositeStandard("CS2", 0, 100, 0, 1000, false,
                List.of(ev(foo, EventType.TOP, 50)), null, 0, null);
        // The range 0–100 maps to CSU 0–1000. The edit stores exactly 60, which the reopened
        // database reports.
        csu.updateEventCsu(csu.getEvent(foo.getEvID(), EventType.TOP), 60);
        db.commit();
        db.close();

        SBdb db2 = TestDb.reopen(dir);
        // The update asked for ages 0–10, but the maximum age grew to 25, the deepest event.
        assertEquals(25.0, db2.getCompositeStandard("CS1").getMaxAge(), 1e-9);
        assertEquals(List.of("Foo TOP 60.0"), events(db2.getCompositeStandard("CS2")));
        db2.close();
    }
}
