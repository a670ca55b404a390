/*
 * Exercises two kinds of bookkeeping kept in the database: named SIPM dictionaries that map taxa
 * to numeric codes, and import sources that remember how workspace taxa and events were linked to
 * database ones. Each test builds its data on a fresh logged-in database and commits. It then
 * checks results either on the same connection or after reopening the database directory, which
 * shows that the commits persisted. The source test runs two imports through separate workspace
 * SBdb objects over one database, so that matches stored by the first import are found by the
 * second.
 */
package model3;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import util.SBException;

import static org.junit.jupiter.api.Assertions.*;

/** SIPM numeric-code dictionaries, and import sources with their remembered matches. */
class SourcesJobTest {

    @TempDir
    Path dir;

    @Test
    void sipmDictionaryCodesStoredClearedAndDeleted() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        TaxaJobTest.addCategory(db, "FORAM");
        Taxon a = db.getTaxon(TaxaJobTest.addOk(db, "Globigerina bulloides", "FORAM"));
        Taxon b = db.getTaxon(TaxaJobTest.addOk(db, "Orbulina universa", "FORAM"));
        int ns = db.addSipmDict("North Sea");
        // Dictionary names are unique regardless of case, so NORTH SEA clashes with North Sea.
        assertThrows(SBException.class, () -> db.addSipmDict("NORTH SEA"));
        int gom = db.addSipmDict("Gulf");
        a.storeSipmCode(ns, 101);
        b.storeSipmCode(ns, 102);
        a.storeSipmCode(gom, 7);
        // Taxon a already holds code 101 in this dictionary, so a second taxon may not take it.
        // The same code in another dictionary is allowed, as the next test shows.
        SBException dup = assertThrows(SBException.class, () -> b.storeSipmCode(ns, 101));
        assertTrue(dup.getMessage().contains("not unique"));
        db.commit();
        db.close();

        SBdb again = TestDb.reopen(dir);
        assertEquals(Map.of(ns, "North Sea", gom, "Gulf"), again.getSIPMDicts());
        // The boolean picks the direction of the map: true keys it by species id and false keys it
        // by code.
        assertEquals(Map.of(a.getSpecID(), 101, b.getSpecID(), 102), again.getSipmDictEntries(ns, true));
        assertEquals(Map.of(101, a.getSpecID(), 102, b.getSpecID()), again.getSipmDictEntries(ns, false));
        // Clearing empties a dictionary's codes but keeps its name; deleting removes both the
        // dictionary and its entries, as the asserts below check.
        again.clearSipmDict(ns);
        again.deleteSipmDict(gom);
        again.commit();
        assertTrue(again.getSipmDictEntries(ns, true).isEmpty());
        assertEquals(Map.of(ns, "North Sea"), again.getSIPMDicts());
        assertTrue(again.getSipmDictEntries(gom, true).isEmpty());
        again.close();

        // A third connection confirms that the clear and the delete were committed.
        SBdb third = TestDb.reopen(dir);
        assertEquals(Map.of(ns, "North Sea"), third.getSIPMDicts());
        third.close();
    }

    @Test
    void sipmCodeSearchStaysInItsDictionary() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        TaxaJobTest.addCategory(db, "FORAM");
        Taxon a = db.getTaxon(TaxaJobTest.addOk(db, "Globigerina bulloides", "FORAM"));
        Taxon b = db.getTaxon(TaxaJobTest.addOk(db, "Orbulina universa", "FORAM"));
        int ns = db.addSipmDict("North Sea");
        int gom = db.addSipmDict("Gulf");
        a.storeSipmCode(ns, 101);
        b.storeSipmCode(gom, 101);
        db.commit();
        // With -1 as the third argument, only taxon a is expected, holding code 101 in North Sea.
        // Taxon b holds the same code in Gulf and is left out. The second search runs over codes
        // 100 to 110 in Gulf.
        assertEquals(List.of(a), Taxon.search(db, 101, -1, ns));
        assertEquals(List.of(b), Taxon.search(db, 100, 110, gom));
        db.close();
    }

    @Test
    void sourceRemembersTaxonAndEventMatchesUntilDeleted() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        TaxaJobTest.addCategory(db, "FORAM");
        Taxon a = db.getTaxon(TaxaJobTest.addOk(db, "Globigerina bulloides", "FORAM"));
        SBEvent dbEv = db.addSBEvent(new SBEvent.Builder().name("LO Globigerina bulloides"));
        Source src = new Source(db, "OLD", "Old lab");
        db.commit();

        // a first import: the qualified name is matched by hand and remembered; the plain name
        // needs no entry, since it can be matched again by name
        SBdb ws = new SBdb(db);
        // The qualified name is linked by hand to taxon a and stored with donor occurrence type P.
        Taxon cf = ws.getTaxon("cf. Globigerina bulloides", 1, true);
        cf.setLink(a);
        src.storeMatch(db, cf, "P");
        Taxon plain = ws.addTaxon(new Taxon.Builder().species("bulloides"),
                new Genus.Builder().genusName("Globigerina"), "FORAM", 2, "Globigerina bulloides");
        plain.setLink(a);
        // This match is stored with a null donor type. loadMatches below returns only the
        // qualified name, so the plain match is expected to leave no entry.
        src.storeMatch(db, plain, null);
        SBEvent wsEv = ws.addSBEvent(new SBEvent.Builder().name("LAD G. bulloides"));
        wsEv.setLink(dbEv);
        // The event link is stored as well, and the second import below is expected to find it by
        // name.
        src.storeMatch(db, wsEv);
        db.commit();

        List<Taxon> taxa = new ArrayList<>();
        List<String> donors = new ArrayList<>();
        // Fills both lists in step, with one linked database taxon and one source name for each
        // remembered match.
        src.loadMatches(db, taxa, donors);
        assertEquals(List.of(a), taxa);
        assertEquals(List.of("cf. Globigerina bulloides"), donors);

        // a second import from the same source finds the remembered matches, ignoring case
        SBdb ws2 = new SBdb(db);
        // This name differs from the stored qualified name only in case.
        Taxon again = ws2.getTaxon("CF. GLOBIGERINA BULLOIDES", 1, true);
        Source src2 = Source.getSources(db).get(0);
        assertEquals("Old lab", src2.getName());
        // Looks up the remembered match and sets both the link and the donor type on the workspace
        // taxon.
        src2.getTaxon(db, null, again);
        assertSame(a, again.getLink());
        assertEquals("P", again.getDonorOccType());
        SBEvent ev2 = ws2.addSBEvent(new SBEvent.Builder().name("lad g. bulloides"));
        // lad g. bulloides matches the stored LAD G. bulloides regardless of case, so the new
        // event is linked to the database event.
        src2.matchEvents(db, List.of(ev2));
        assertEquals(dbEv.getEvID(), ev2.getLink().getEvID());

        // Deleting the source is expected to remove its remembered matches as well, because
        // loadMatches then returns nothing.
        src2.delete(db);
        db.commit();
        assertTrue(Source.getSources(db).isEmpty());
        taxa.clear();
        donors.clear();
        src2.loadMatches(db, taxa, donors);
        assertTrue(taxa.isEmpty());
        db.close();
    }
}
