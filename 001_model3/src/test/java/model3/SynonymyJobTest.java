/*
 * Exercises synonym schemes against a new H2 test database. The first test links taxa in a scheme
 * and reads the link back through both the database object and its synonym service. It then
 * reopens the database twice, so the link and the later scheme deletion are each seen as stored
 * rows; each reopen follows a commit and close. The second test checks which synonymies
 * updateSynonymy refuses.
 */
package model3;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import util.InvalidFieldException;
import util.SBException;

import static org.junit.jupiter.api.Assertions.*;

/** Synonym schemes and their synonymy. */
class SynonymyJobTest {

    @TempDir
    Path dir;

    /**
     * Spec IDs in ascending order, so assertions do not depend on the order in which synonyms come
     * back.
     */
    static List<Integer> ids(List<Taxon> taxa) {
        return taxa.stream().map(Taxon::getSpecID).sorted().toList();
    }

    @Test
    void schemeSynonymyStoredReadAndDeleted() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        TaxaJobTest.addCategory(db, "FORAM");
        Taxon a = db.getTaxon(TaxaJobTest.addOk(db, "Globigerina bulloides", "FORAM"));
        Taxon b = db.getTaxon(TaxaJobTest.addOk(db, "Globigerina buloides", "FORAM"));
        Taxon c = db.getTaxon(TaxaJobTest.addOk(db, "Globigerina bulloidea", "FORAM"));
        SynonymScheme sch = db.addSynonymScheme("Mine");
        int schID = sch.getSchID();
        // Scheme names clash ignoring case, so "MINE" is refused after "Mine".
        assertThrows(InvalidFieldException.class, () -> db.addSynonymScheme("MINE"));

        // b is the taxon being edited: it joins c as junior synonym of a
        db.updateSynonymy(schID, b, a, List.of(c));
        db.commit();
        // assertSame shows getPreferredTerm hands back the very Taxon instance obtained earlier
        // from getTaxon, not an equal copy.
        assertSame(a, db.getPreferredTerm(schID, b.getSpecID()));
        assertEquals(List.of(b.getSpecID(), c.getSpecID()), ids(db.getSynonymy(schID, a.getSpecID())));
        assertEquals(a.getSpecID(),
                db.getSynonymService().getPreferredTerm(schID, c.getSpecID(), db.getTaxonService()).orElseThrow()
                        .getSpecID());
        db.close();

        SBdb again = TestDb.reopen(dir);
        // After reopening, the scheme list holds the built-in default scheme plus "Mine". The
        // names are sorted so load order does not matter.
        assertEquals(List.of(SynonymScheme.DEFAULT_TEXT, "Mine"),
                again.getSynSchemes().stream().map(SynonymScheme::getName).sorted().toList());
        assertEquals(a.getSpecID(), again.getPreferredTerm(schID, b.getSpecID()).getSpecID());
        // a null synonym list takes the taxon out of the scheme
        again.updateSynonymy(schID, again.getTaxon(b.getSpecID()), null, null);
        again.commit();
        assertNull(again.getPreferredTerm(schID, b.getSpecID()));
        again.deleteSynonymScheme(again.getSynSch(schID));
        again.commit();
        again.close();

        SBdb third = TestDb.reopen(dir);
        // The deleted scheme's ID now gives null, and only the default scheme is left.
        assertNull(third.getSynSch(schID));
        assertEquals(1, third.getSynSchemes().size());
        third.close();
    }

    @Test
    void synonymyRulesAreEnforced() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        TaxaJobTest.addCategory(db, "FORAM");
        Taxon a = db.getTaxon(TaxaJobTest.addOk(db, "Globigerina bulloides", "FORAM"));
        Taxon b = db.getTaxon(TaxaJobTest.addOk(db, "Globigerina buloides", "FORAM"));
        Taxon d = db.getTaxon(TaxaJobTest.addOk(db, "Orbulina universa", "FORAM"));
        int schID = db.addSynonymScheme("Mine").getSchID();
        // Naming the preferred term among its own junior synonyms is refused, and the message says
        // why.
        SBException same = assertThrows(SBException.class, () -> db.updateSynonymy(schID, b, a, List.of(a)));
        assertTrue(same.getMessage().contains("same as preferred"));
        // Naming the edited taxon among its own synonyms is refused too, here with no preferred
        // term given.
        assertThrows(SBException.class, () -> db.updateSynonymy(schID, b, null, List.of(b)));
        // This makes b a junior of a with no other synonyms, so a is now a preferred term for the
        // next check.
        db.updateSynonymy(schID, b, a, List.of());
        // a preferred term cannot become a junior synonym (no chains)
        SBException chain = assertThrows(SBException.class, () -> db.updateSynonymy(schID, d, d, List.of(a)));
        assertTrue(chain.getMessage().contains("already a preferred term"));
        // An unknown scheme ID makes getPreferredTerm throw instead of returning null.
        assertThrows(SBException.class, () -> db.getPreferredTerm(99, a.getSpecID()));
        db.close();
    }
}
