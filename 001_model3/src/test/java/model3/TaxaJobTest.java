/*
 * Checks the taxon dictionary in two places. In the database it adds taxa through TaxonAdd,
 * searches by wildcard and by soundex, renames and merges, and confirms the changes after a
 * reopen. In a workspace made with new SBdb(db) it adds, cleans, re-categorises and excludes taxa.
 * The static helpers are used by other tests as well. A category must exist before addOk can find
 * it, and analysedWell gives a stored well whose first analysis can take occurrences.
 */
package model3;

import java.awt.Color;
import java.nio.file.Path;
import java.util.List;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.taxon.TaxonFactory;
import com.valdetix.model3.taxon.process.TaxonAdd;
import com.valdetix.model3.well.WellHeader;
import com.valdetix.model3.well.analysis.Situation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import util.SBException;

import static org.junit.jupiter.api.Assertions.*;

/** Taxon dictionary in the database and in a workspace. */
class TaxaJobTest {

    @TempDir
    Path dir;

    /**
     * Uses the mnemonic as the category's name too, and registers it with the category service,
     * where add later looks it up by mnemonic.
     */
    static void addCategory(SBdb db, String mnem) {
        var cat = new com.valdetix.model3.taxon.Category(mnem);
        cat.setDiscipline(Discipline.MICRO);
        cat.setName(mnem);
        cat.setColour(Color.RED);
        db.getCategoryService().addCategory(cat);
    }

    /** Adds a taxon by name in the category through the taxon and genus services. */
    static TaxonAdd add(SBdb db, String name, String cat) {
        // The name is parsed into genus and species. The genus gets the category found by
        // mnemonic, and orElseThrow fails if addCategory was not called first.
        var t = TaxonFactory.parse(name);
        t.getGenus().setCategory(db.getCategoryService().findCategory(cat).orElseThrow());
        return TaxonAdd.attemptAddWithoutConfirmations(db.getTaxonService(), db.getGenusService(), t);
    }

    static int addOk(SBdb db, String name, String cat) {
        TaxonAdd p = add(db, name, cat);
        // The add result's message becomes the assertion message, so a failed add says why.
        assertTrue(p.succeeded(), p.getResult().resultMessage());
        return p.getSpecID();
    }

    /** A stored well with one analysed sample. */
    static Well analysedWell(SBdb db, String code) throws Exception {
        WellHeader h = new WellHeader();
        h.setWellCode(code);
        h.setWellName(code);
        h.setCountry("Norway");
        Well w = db.addWell(h);
        AnalystHeader hdr = w.addAnalystHeader(TestDb.ADMIN, 'M', 1, null, null, null, null, "", 0, 0, Color.BLUE);
        w.getSamples(); // loads the (empty) sample list, which addSample checks against
        Sample s = w.addSample(1000.0, null, "DC", "S1");
        // One analysis on one sample, so firstAnalysis's get(0) has exactly one entry to return.
        s.addDtl(w.getWellID(), hdr, Smpdtl.AnalysisType.ANALYSED, "", "", "", "", 0, 0, 0, 0, 0, 0, 0);
        return w;
    }

    static Smpdtl firstAnalysis(Well w) throws Exception {
        // get(0) throws if the well has no analyses.
        return w.getAnalyses((char) 0, null, 0).get(0);
    }

    @Test
    void addLookUpSearchUpdateAndMergeInDatabase() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        addCategory(db, "FORAM");
        int bull = addOk(db, "Globigerina bulloides", "FORAM");
        int bulo = addOk(db, "Globigerina buloides", "FORAM");
        int orb = addOk(db, "Orbulina universa", "FORAM");

        // An exact duplicate name does not throw; the add reports failure with an "already exists"
        // message.
        TaxonAdd dup = add(db, "Globigerina bulloides", "FORAM");
        assertFalse(dup.succeeded());
        assertTrue(dup.getResult().resultMessage().contains("already exists"), dup.getResult().resultMessage());

        assertEquals("bulloides", db.getTaxon(bull).getSpecies());
        // The lowercase pattern "glob%" matches both Globigerina taxa but not Orbulina.
        assertEquals(List.of(bull, bulo), Taxon.search(db, null, "", false, "glob%", "", "%", "", "",
                null, null, null, null, null, null, null, null).stream().map(Taxon::getSpecID).sorted().toList());
        // The soundex search matches both spellings from a third, misspelt one.
        assertEquals(List.of(bull, bulo), Taxon.searchSoundex(db, "", "", "bulloydes", "").stream()
                .map(Taxon::getSpecID).sorted().toList());

        // The builder starts from the stored taxon, so only the species changes in updateSpecies.
        Taxon.Builder b = Taxon.Builder.copyOf(db.getTaxon(orb));
        b.species("universalis");
        db.updateSpecies(orb, b);

        // the misspelt taxon's occurrence moves to the target on merge
        Well w = analysedWell(db, "W-1");
        Smpdtl dtl = firstAnalysis(w);
        dtl.insertOccurrence(new TaxonOcc.Builder(db, db.getTaxon(bulo), Situation.INSITU, false, 0), w.getWellID(),
                true);
        db.commit();
        // Besides moving the occurrence, the merge removes bulo from the dictionary, which is
        // checked after reopening.
        db.mergeTaxa(db.getTaxon(bulo), db.getTaxon(bull), 0, 0);
        db.commit();
        assertEquals(List.of(bull), dtl.getOccurUnsorted().stream().map(o -> o.getTaxon().getSpecID()).toList());
        db.close();

        SBdb again = TestDb.reopen(dir);
        assertEquals("universalis", again.getTaxon(orb).getSpecies());
        assertNull(again.getTaxon(bulo));
        Smpdtl stored = firstAnalysis(again.getWell(w.getWellID()));
        assertEquals(List.of(bull), stored.getOccurUnsorted().stream().map(o -> o.getTaxon().getSpecID()).toList());
        again.close();
    }

    @Test
    void workspaceDictionaryAddCleanSetCategoryExcludeAndDelete() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        // A workspace built on db; taxa here are added with explicit spec IDs.
        SBdb ws = new SBdb(db);
        Taxon t = ws.addTaxon(new Taxon.Builder().species("Bulloides"), new Genus.Builder().genusName("globigerina"),
                "FORAM", 5, "Globigerina bulloides");
        assertSame(t, ws.getTaxon(5));
        // Adding the same genus and species under ID 5 again returns the existing object even with
        // different full-name text. A different taxon under ID 5 throws.
        assertSame(t, ws.addTaxon(new Taxon.Builder().species("Bulloides"),
                new Genus.Builder().genusName("globigerina"), "FORAM", 5, "x"));
        assertThrows(SBException.class, () -> ws.addTaxon(new Taxon.Builder().species("ruber"),
                new Genus.Builder().genusName("Globigerinoides"), "FORAM", 5, "Globigerinoides ruber"));
        // The lookup returns t although 9 is passed, so the name match decides.
        assertSame(t, ws.getTaxon("Globigerina bulloides", 9, false));

        // Cleaning lower-cases the species and capitalises the genus. After it the category
        // mnemonic reads empty, though FORAM was passed on add, until setTaxonCat sets NANNO.
        ws.cleanTaxon(5, true, true, null);
        assertEquals("bulloides", ws.getTaxon(5).getSpecies());
        assertEquals("Globigerina", ws.getTaxon(5).getGenus().getGenus());
        assertEquals("", ws.getTaxon(5).getGenus().getCategoryMnemonic());
        ws.setTaxonCat(5, "NANNO");
        assertEquals("NANNO", ws.getTaxon(5).getGenus().getCategoryMnemonic());

        // excluding a taxon drops its occurrences and group memberships in the workspace
        Taxon other = ws.addTaxon(new Taxon.Builder().species("ruber"), new Genus.Builder().genusName("Globigerinoides"),
                "FORAM", 6, "Globigerinoides ruber");
        // The workspace takes the logged-in user's details and is set to ADMIN before a well is
        // added.
        ws.fillUser(db, db.getUser().getUsrID());
        ws.setUser(TestDb.ADMIN);
        WellHeader h = new WellHeader();
        h.setWellCode("WS-1");
        h.setWellName("WS-1");
        h.setCountry("Norway");
        Well w = ws.addWellToWorkspace(0, null, h);
        AnalystHeader hdr = w.getAnalystHeader(TestDb.ADMIN, 'M', 1, true);
        Sample s = w.addSample(1000.0, null, "DC", "S1");
        // The analysis is built and attached by hand here, unlike analysedWell, which goes through
        // the database.
        Smpdtl dtl = new Smpdtl(ws, s, hdr, null, null, null, null, 0, 0, 0, 0f, 0f, 0f, 0f, new Audit(),
                Smpdtl.AnalysisType.ANALYSED);
        s.addDtl(dtl);
        for (Taxon tx : List.of(t, other)) {
            dtl.insertOccurrence(new TaxonOcc.Builder(ws, tx, Situation.INSITU, false, 0), w.getWellID(), false);
        }
        TxGroup g = ws.addTxGroup("G", "G", 0, 0, Color.RED);
        g.addTaxa(List.of(t, other));
        ws.excludeSpecies(List.of(t));
        assertEquals(List.of(other), dtl.getOccurUnsorted().stream().map(TaxonOcc::getTaxon).toList());
        // The group keeps only spec ID 6, the taxon that was not excluded.
        assertEquals(java.util.Set.of(6), g.getSpecIDs());
        // Excluding on the database connection rather than a workspace throws, even for an empty
        // list.
        assertThrows(IllegalStateException.class, () -> db.excludeSpecies(List.of()));
    }
}
