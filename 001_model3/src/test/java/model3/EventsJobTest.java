/*
 * Tests the event dictionary. SBEvent.Builder describes an event, and SBdb adds it, looks it up by
 * ID, name or species, updates, renames, merges and deletes it. Most results are checked after
 * reopening the folder. An empty name, or a builder that permits no type, is refused with
 * IllegalStateException. Other tests cover rename clashes, the automatic merge of generated
 * events, and events recorded in a well's interpretation.
 */
package model3;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.event.EventType;
import com.valdetix.model3.scheme.Confidence;
import com.valdetix.model3.well.WellHeader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The event dictionary. */
class EventsJobTest {

    @TempDir
    Path dir;

    @Test
    void addFindUpdateRenameDeleteInDatabase() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        int specID = SamplesJobTest.taxon(db, "Globigerina bulloides").getSpecID();
        // a builder that sets no type gives a paired (top and base) event
        SBEvent ev = db.addSBEvent(new SBEvent.Builder().name("Bulloides acme").disc(Discipline.MICRO)
                .isGenerate(true), "Globigerina bulloides");
        // TOP and BASE are switched off and SINGLE is switched on, so SINGLE is the only type
        // left.
        SBEvent single = db.addSBEvent(new SBEvent.Builder().name("Ash layer")
                .setUpType(EventType.TOP, false, null, null).setUpType(EventType.BASE, false, null, null)
                .setUpType(EventType.SINGLE, true, null, null));
        db.commit();
        assertTrue(ev.hasType(EventType.TOP) && ev.hasType(EventType.BASE) && !ev.hasType(EventType.SINGLE));
        assertEquals(specID, ev.getTaxon().getSpecID());
        int evID = ev.getEvID();
        db.close();

        SBdb db2 = TestDb.reopen(dir);
        SBEvent e2 = db2.getSBEvent(evID);
        assertEquals("Bulloides acme", e2.getName());
        // The discipline is read through a builder copy's dictionary event rather than from the
        // event itself.
        assertEquals(Discipline.MICRO, SBEvent.Builder.copyOf(e2).getDictionaryEvent().getDiscipline());
        assertTrue(e2.isGenerate() && e2.hasType(EventType.TOP) && e2.hasType(EventType.BASE));
        // getSBEvents by species ID lists only the event linked to that taxon.
        assertEquals(List.of(evID), db2.getSBEvents(specID).stream().map(SBEvent::getEvID).toList());
        assertTrue(db2.getSBEvent("Ash layer").hasType(EventType.SINGLE));

        // The copy builder is given the event's taxon again along with the new abbreviation and
        // description. The reopened event still links to the same species.
        db2.updateSBEvent(e2, SBEvent.Builder.copyOf(e2).taxon(e2.getTaxon()).abr("BA").desc("acme zone"));
        db2.updateSBEventName(e2, "Bulloides peak");
        db2.commit();
        db2.close();

        SBdb db3 = TestDb.reopen(dir);
        SBEvent e3 = db3.getSBEvent(evID);
        assertEquals("Bulloides peak", e3.getName());
        assertEquals("BA", e3.getAbr());
        assertEquals("acme zone", e3.getEvDesc());
        assertEquals(Discipline.MICRO, SBEvent.Builder.copyOf(e3).getDictionaryEvent().getDiscipline());
        assertEquals(specID, e3.getTaxon().getSpecID());
        // canDeleteSBEvent is true here. After the delete, getSBEvent returns null for this ID,
        // while the Ash layer event remains.
        assertTrue(db3.canDeleteSBEvent(e3));
        db3.deleteSBEvent(e3);
        db3.commit();
        db3.close();

        SBdb db4 = TestDb.reopen(dir);
        assertNull(db4.getSBEvent(evID));
        assertNotNull(db4.getSBEvent(single.getEvID()));
        db4.close();
    }

    /**
     * Renaming Tuff to Ash layer, with both events generating, leaves the name unchanged and
     * throws no exception.
     */
    @Test
    void renameToTheNameOfAnEquivalentGeneratingEventIsRefused() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        db.addSBEvent(new SBEvent.Builder().name("Ash layer").isGenerate(true));
        SBEvent tuff = db.addSBEvent(new SBEvent.Builder().name("Tuff").isGenerate(true));
        db.updateSBEventName(tuff, "Ash layer");
        assertEquals("Tuff", tuff.getName());
        // a change of case alone is no clash with the event itself
        db.updateSBEventName(tuff, "TUFF");
        assertEquals("TUFF", tuff.getName());
        db.close();
    }

    @Test
    void autoMergeDeletesAnUnusedGeneratedEvent() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        // The event's description reads "Generated from well data" and no well uses it. autoMerge
        // returns 1, and the name lookup then gives 0.
        db.addSBEvent(new SBEvent.Builder().name("Tuff").desc("Generated from well data"));
        try {
            assertEquals(1, SBEvent.autoMerge(db));
        } finally {
            // the merge writes its log into the working folder
            try (var logs = Files.newDirectoryStream(Path.of("."), "* Event Merge Log.txt")) {
                for (Path log : logs) {
                    Files.delete(log);
                }
            }
        }
        assertEquals(0, SBEvent.getSBEventSQL(db, "Tuff"));
        db.close();
    }

    @Test
    void builderNeedsNameAndAType() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = new SBdb(db);
        // the reader path: a workspace event with only a name
        SBEvent wsEv = ws.addSBEvent(new SBEvent.Builder().name("LO Foo").isGenerate(true));
        assertTrue(wsEv.hasType(EventType.TOP) && wsEv.hasType(EventType.BASE));
        // The name lookup ignores case and returns the very object that was added.
        assertSame(wsEv, ws.getSBEvent("lo foo"));
        assertThrows(IllegalStateException.class, () -> db.addSBEvent(new SBEvent.Builder().name("")));
        SBEvent.Builder none = new SBEvent.Builder().name("No type");
        // Every EventType is switched off, so the builder permits no type and addSBEvent throws
        // with the message checked below.
        for (EventType t : EventType.values()) {
            none.setUpType(t, false, null, null);
        }
        assertEquals("At least one type must be permitted",
                assertThrows(IllegalStateException.class, () -> db.addSBEvent(none)).getMessage());
        db.close();
    }

    /**
     * Puts three entries in one interpretation: a donor TOP at S1 (1000), a target TOP at S1 and a
     * donor BASE at S2 (1100). Making the well public read-only turns canDeleteSBEvent for the
     * donor from true to false. Access is set back to 0 before mergeEvents hands the donor's
     * entries to the target.
     */
    @Test
    void eventInReadOnlyWellCannotBeDeletedAndMergeMovesWellEvents() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        WellHeader h = new WellHeader();
        h.setWellCode("W1");
        h.setWellName("W1");
        h.setCountry("Norway");
        Well w = db.addWell(h);
        // Samples and interpretations are loaded before addSample and getAddInterp are used.
        w.getSamples();
        w.loadInterps();
        Sample s1 = w.addSample(1000.0, null, "DC", "S1");
        Sample s2 = w.addSample(1100.0, null, "DC", "S2");
        WellInterp wi = w.getAddInterp(db.addInterp("V1", null));
        SBEvent donor = db.addSBEvent(new SBEvent.Builder().name("Donor"));
        SBEvent target = db.addSBEvent(new SBEvent.Builder().name("Target"));
        wi.addEvent(w, s1, donor, EventType.TOP, Discipline.MICRO, TestDb.ADMIN, "", "", "", "",
                Confidence.CONFIDENT, null, null);
        wi.addEvent(w, s1, target, EventType.TOP, Discipline.MICRO, TestDb.ADMIN, "", "", "", "",
                Confidence.CONFIDENT, null, null);
        wi.addEvent(w, s2, donor, EventType.BASE, Discipline.MICRO, TestDb.ADMIN, "", "", "", "",
                Confidence.CONFIDENT, null, null);
        db.commit();

        assertTrue(db.canDeleteSBEvent(donor));
        w.updateAcm(db, null, SBRestrictable.PUBLIC_READ_ONLY);
        db.commit();
        assertFalse(db.canDeleteSBEvent(donor));
        w.updateAcm(db, null, 0);

        db.mergeEvents(donor, target);
        db.commit();
        db.close();

        SBdb db2 = TestDb.reopen(dir);
        Well w2 = db2.getWell(w.getWellID());
        w2.loadInterps();
        // The interpretation's events are read after loadInterp, and ordering by depth puts S1
        // before S2.
        WellInterp wi2 = w2.getInterpIterator().next();
        w2.loadInterp(wi2);
        // the donor twin at S1 is dropped, the donor base at S2 is moved to the target
        assertEquals(List.of("S1 TOP " + target.getEvID(), "S2 BASE " + target.getEvID()),
                wi2.getEventsByDepth().stream()
                        .map(e -> e.getSample().getLabel() + " " + e.getTypeObj().name() + " " + e.getSbEvent().getEvID())
                        .toList());
        db2.close();
    }
}
