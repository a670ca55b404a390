/*
 * Exercises well samples, analyst headers, per-sample analyses and taxon occurrences against a new
 * logged-in database in a temporary directory, then reopens that database to check what was
 * persisted. Static helpers build the fixtures. One adds a well and touches its sample list. Two
 * add an analysis, either through Sample.addDtl or by direct insertion as a workspace reader
 * would. Another stores a taxon under a FORAM category that is created on first use. Changes are
 * committed, the database is closed, and the results are read back through TestDb.reopen. The last
 * test uses workspace databases made from the main one.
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
import com.valdetix.model3.well.analysis.hdr.AbundanceScheme;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import util.SBException;
import util.status.SbugsStatus;

import static org.junit.jupiter.api.Assertions.*;

/** Samples, analyst headers, analyses and occurrences. */
class SamplesJobTest {

    /**
     * JUnit fills this with a new temporary directory for each test method, so every test starts
     * from its own empty database.
     */
    @TempDir
    Path dir;

    /**
     * The well code doubles as the well name, and the header is passed to addWell, which returns
     * the stored well.
     */
    static Well well(SBdb db, String code) throws Exception {
        WellHeader h = new WellHeader();
        h.setWellCode(code);
        h.setWellName(code);
        h.setCountry("Norway");
        Well w = db.addWell(h);
        // The returned list is discarded; the call is made on the new well before any sample is
        // added to it.
        w.getSamples();
        return w;
    }

    /** A workspace analysis, as the file readers make it. */
    static Smpdtl wsAnalyse(SBdb ws, Sample s, AnalystHeader hdr) throws Exception {
        // The analysis is built with blank text, zero numbers and a fresh Audit, then inserted
        // into the sample itself; unlike addDtl, this path takes no well ID.
        Smpdtl d = new Smpdtl(ws, s, hdr, null, "", null, null, 0, 0, 0, 0f, 0f, 0f, 0f, new Audit(),
                Smpdtl.AnalysisType.ANALYSED);
        s.insert(d);
        return d;
    }

    static Smpdtl analyse(Well w, Sample s, AnalystHeader hdr) throws Exception {
        // The ID comes from the well, the text fields are blank and the numbers are zero; the
        // ANALYSED type separates this from a BARREN analysis such as the readers make.
        return s.addDtl(w.getWellID(), hdr, Smpdtl.AnalysisType.ANALYSED, "", "", "", "", 0, 0, 0, 0, 0, 0, 0);
    }

    static Taxon taxon(SBdb db, String name) throws Exception {
        var cat = new com.valdetix.model3.taxon.Category("FORAM");
        cat.setDiscipline(Discipline.MICRO);
        cat.setName("FORAM");
        cat.setColour(Color.RED);
        // The category is added only when the lookup is empty, so a second call in the same
        // database (occurrenceUpdatesAndAnalystConflicts adds two taxa) does not add FORAM twice.
        if (db.getCategoryService().findCategory("FORAM").isEmpty()) {
            db.getCategoryService().addCategory(cat);
        }
        var t = TaxonFactory.parse(name);
        // The genus gets the category as found through the service after the add, not the local
        // object built above.
        t.getGenus().setCategory(db.getCategoryService().findCategory("FORAM").orElseThrow());
        // The add runs without confirmations; a failure stops the test with the result message
        // from the add as the assertion text.
        TaxonAdd add = TaxonAdd.attemptAddWithoutConfirmations(db.getTaxonService(), db.getGenusService(), t);
        assertTrue(add.succeeded(), add.getResult().resultMessage());
        // The result carries the new species ID, and the taxon is fetched from the database by
        // that ID.
        return db.getTaxon(add.getSpecID());
    }

    @Test
    void samplesAnalysesMergeDeleteAgeAndAbundance() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        Taxon bull = taxon(db, "Globigerina bulloides");
        // The scheme starts with ID 0; addAbundanceScheme returns the stored scheme, whose ID is
        // then given to header h1.
        var abn = new com.valdetix.model3.well.analysis.hdr.AbundanceSchemeImpl(0);
        abn.setName("RCA");
        // The R and C entries are both needed: updateSubjAbund later moves R to C, and h1 cannot
        // drop this scheme while R or C is in use.
        abn.addEntry(new AbundanceScheme.AbundanceSchemeEntry("Rare", "R", 1, 1));
        abn.addEntry(new AbundanceScheme.AbundanceSchemeEntry("Common", "C", 5, 5));
        int abnID = db.getAbundanceSchemeService().addAbundanceScheme(abn).getAbnSchID();
        Well w = well(db, "W-1");
        // h1 and h2 share the user and discipline 'M' but have numbers 1 and 2; h1 uses the RCA
        // scheme and h2 passes 0 for none.
        AnalystHeader h1 = w.addAnalystHeader(TestDb.ADMIN, 'M', 1, null, null, null, null, "", 0, abnID, Color.BLUE);
        AnalystHeader h2 = w.addAnalystHeader(TestDb.ADMIN, 'M', 2, null, null, null, null, "", 0, 0, Color.RED);
        // A third header with the same user, discipline and number 1 as h1 is refused.
        assertThrows(SBException.class,
                () -> w.addAnalystHeader(TestDb.ADMIN, 'M', 1, null, null, null, null, "", 0, 0, Color.BLUE));
        Sample s1 = w.addSample(1000.0, null, "DC", "S1");
        Sample s2 = w.addSample(1010.0, null, "DC", "S2");
        Sample s3 = w.addSample(1020.0, null, "DC", "S3");
        // Depth 1000.0 is taken by s1, so a second sample there is refused even under another
        // name.
        assertThrows(SampleInsertException.class, () -> w.addSample(1000.0, null, "DC", "again"));
        Smpdtl d1 = analyse(w, s1, h1);
        analyse(w, s3, h2);
        d1.insertOccurrence(new TaxonOcc.Builder(db, bull, Situation.INSITU, false, 0).subjAbund("R"), w.getWellID(), true);
        db.commit();

        // Filtering by discipline 'M', the admin user and header number 1 returns only s1's
        // analysis; mapping each result to 1 or 0 checks which sample it belongs to.
        assertEquals(List.of(1), w.getAnalyses('M', TestDb.ADMIN, 1).stream().map(d -> d.getSample().getSampID() == s1.getSampID() ? 1 : 0).toList());
        // '\0', an empty user and 0 apply no filter, so both analyses (s1 under h1 and s3 under
        // h2) come back.
        assertEquals(2, w.getAnalyses('\0', "", 0).size());

        // the header range widens to the analysed samples
        assertTrue(w.setAnalystHeader(h1, 900, 900, null, null, "c", 0, abnID, Color.BLUE));
        // the stored abundance does not fit a scheme without it
        assertThrows(SBException.class, () -> w.setAnalystHeader(h1, 900, 900, null, null, "c", 0, 0, Color.BLUE));
        // The request was 900 to 900; the stored range is 900.0 to 1000.0, where 1000.0 is the
        // depth of s1, the only sample analysed under h1.
        assertEquals(900.0, h1.getDepthFrom());
        assertEquals(1000.0, h1.getDepthTo());
        // Renumbering h2 to 1 would clash with h1 and is refused; number 3 is free and is accepted
        // on the next line.
        assertThrows(SBException.class, () -> w.setAnalystHeader(h2, TestDb.ADMIN, 'M', 1));
        w.setAnalystHeader(h2, TestDb.ADMIN, 'M', 3);

        // One occurrence under h1 holds R, so one row changes to C.
        assertEquals(1, w.updateSubjAbund("R", "C", h1.getAnalyID()));
        // The loaded occurrence already shows C, without a reload.
        assertEquals("C", d1.getOccurUnsorted().get(0).getSubAbund());

        w.mergeSamples(s3, s1);          // s1 takes over s3's analysis
        // s2 has no analysis; after the merge and this delete, s1 is the only sample left.
        w.deleteSamples(List.of(s2));
        // The age 12.5 goes into slot 0 and is read back after reopening through getAge(0).
        w.setSampleAge(s1, 0, 12.5, null, null, null, null);
        db.commit();
        assertEquals(List.of(s1), w.getSamples());
        db.close();

        SBdb again = TestDb.reopen(dir);
        Well w2 = again.getWell(w.getWellID());
        assertEquals(2, w2.getAnalyses('\0', "", 0).size());   // analyses load on demand
        List<Sample> samples = w2.getSamples();
        assertEquals(1, samples.size());
        Sample t = samples.get(0);
        assertEquals(1000.0, t.getDepth());
        // s1 now holds its own analysis under h1 and the analysis moved from s3 under h2.
        assertEquals(2, t.getSmpdtls().size());
        assertEquals(12.5, t.getAge(0));
        assertEquals("C", w2.getAnalyses('M', TestDb.ADMIN, 1).get(0).getOccurUnsorted().get(0).getSubAbund());
        // h2's analysis is found under number 3, so the renumbering was stored.
        assertEquals(1, w2.getAnalyses('M', TestDb.ADMIN, 3).size());

        w2.deleteAnalyses(w2.getAnalystHeader(TestDb.ADMIN, 'M', 3, false));
        again.commit();
        // Deleting the analyses of header 3 also removes that header, as the null lookup and the
        // single remaining header after reopening show.
        assertTrue(w2.getAnalyses('M', TestDb.ADMIN, 3).isEmpty());
        assertNull(w2.getAnalystHeader(TestDb.ADMIN, 'M', 3, false));
        again.close();
        SBdb third = TestDb.reopen(dir);
        Well w3 = third.getWell(w.getWellID());
        // After a third open, one analysis and one header (h1) remain.
        assertEquals(1, w3.getAnalyses('\0', "", 0).size());
        assertEquals(1, w3.getAnalystHeaders().size());
        third.close();
    }

    @Test
    void sampleWithoutAgeInAnInterpretationHasNoAge() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        Well w = well(db, "W-1");
        Sample s1 = w.addSample(1000.0, null, "DC", "S1");
        w.setSampleAge(s1, 0, 12.5, null, null, null, null);
        // LOCJobTest.interp attaches the new interpretation V1 to the well.
        WellInterp v1 = LOCJobTest.interp(w, db.addInterp("V1", null));
        assertNull(s1.getAge(v1));
        assertNull(s1.getAgeBelow(v1));
        db.close();
    }

    @Test
    void occurrenceUpdatesAndAnalystConflicts() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        // The second user gets admin privilege so that each of the two users can own a header in
        // the same well.
        db.addUser("U2", "Second", "u2", Discipline.MICRO, Color.RED, "pw", TestDb.ADMIN_PRIV);
        Taxon bull = taxon(db, "Globigerina bulloides");
        Well w = well(db, "W-1");
        AnalystHeader h1 = w.addAnalystHeader(TestDb.ADMIN, 'M', 1, null, null, null, null, "", 0, 0, Color.BLUE);
        // Same discipline and number 1 as h1 but a different user, which is accepted, unlike the
        // duplicate in the first test.
        AnalystHeader h2 = w.addAnalystHeader("U2", 'M', 1, null, null, null, null, "", 0, 0, Color.BLUE);
        Sample s1 = w.addSample(1000.0, null, "DC", "S1");
        Sample s2 = w.addSample(1010.0, null, "DC", "S2");
        Smpdtl d1 = analyse(w, s1, h1);
        Smpdtl d2 = analyse(w, s2, h2);
        TaxonOcc occ = d1.insertOccurrence(new TaxonOcc.Builder(db, bull, Situation.INSITU, false, 0), w.getWellID(), true);
        int adm = db.getUser().getUsrID();
        int u2 = h2.getAnalystUsrid();
        // While each user's analyses sit on separate samples the check returns true; once s2 holds
        // an analysis from each user it returns false, in either argument order.
        assertTrue(db.checkAnalystConflicts(adm, u2));
        analyse(w, s2, h1);              // now s2 holds analyses of both
        assertFalse(db.checkAnalystConflicts(adm, u2));
        assertFalse(db.checkAnalystConflicts(u2, adm));

        // The situation field is set to code 'R' on every occurrence of the taxon; one row
        // changes, and the occurrence already loaded reads RW.
        assertEquals(1, db.updateOcc(bull, "situation", 'R'));
        assertEquals(Situation.RW, occ.getSituation());
        // a semi-quant abundance cannot replace a count, and the caller gets that error
        TaxonOcc counted = d2.insertOccurrence(new TaxonOcc.Builder(db, taxon(db, "Orbulina universa"),
                Situation.INSITU, false, 0).count(5), w.getWellID(), true);
        assertThrows(SBException.class, () -> d2.setSubjAbund(w.getWellID(), counted, "R"));
        db.commit();
        db.close();
        SBdb again = TestDb.reopen(dir);
        // After reopening, the admin's analysis still shows the situation RW set by updateOcc.
        assertEquals(Situation.RW, again.getWell(w.getWellID()).getAnalyses('M', TestDb.ADMIN, 1).get(0)
                .getOccurUnsorted().get(0).getSituation());
        again.close();
    }

    @Test
    void statusRefreshComparesStoredOccurrences() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        Taxon bull = taxon(db, "Globigerina bulloides");
        Well w = well(db, "W-1");
        AnalystHeader h = w.addAnalystHeader(TestDb.ADMIN, 'M', 1, null, null, null, null, "", 0, 0, Color.BLUE);
        Sample s = w.addSample(1000.0, null, "DC", "S1");
        Smpdtl d = analyse(w, s, h);
        TaxonOcc occ = d.insertOccurrence(new TaxonOcc.Builder(db, bull, Situation.INSITU, false, 0).count(5), w.getWellID(), true);
        db.commit();
        // Right after the commit, the analysis and its occurrence match their stored rows, so both
        // report STORED.
        assertEquals(SbugsStatus.STORED, d.updateStatus(w.getWellID(), s.getSampID()));
        assertEquals(SbugsStatus.STORED, occ.getStatus());
        // a field stored only in the database leaves the analysis part stored
        try (var st = db.getDatabase().createStatement()) {
            // The SQL sets notes on every SMPDTL row behind the model's back; DBTableName gives
            // the table name the database uses. The loaded analysis keeps its empty notes.
            st.executeUpdate("UPDATE " + db.DBTableName("SMPDTL") + " SET notes='wet'");
        }
        assertEquals(SbugsStatus.PARTSTORED, d.updateStatus(w.getWellID(), s.getSampID()));
    }

    @Test
    void defaultAbundanceSchemeIsBuiltFromSubjectiveAbundances() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        // new SBdb(db) makes a workspace bound to the database; fillUser copies the logged-in
        // user's record and setUser makes the admin current in the workspace.
        SBdb ws = new SBdb(db);
        ws.fillUser(db, db.getUser().getUsrID());
        ws.setUser(TestDb.ADMIN);
        // The taxon is added straight into the workspace with the FORAM category mnemonic.
        Taxon t = ws.addTaxon(new Taxon.Builder().species("bulloides"), new Genus.Builder().genusName("Globigerina"),
                "FORAM", 5, "Globigerina bulloides");
        WellHeader h = new WellHeader();
        h.setWellCode("WS-1");
        h.setCountry("UK");
        WsWell w = ws.addWellToWorkspace(0, "file", h);
        // The true flag is passed so that the call returns a header for this new workspace well.
        AnalystHeader hdr = w.getAnalystHeader(TestDb.ADMIN, 'M', 1, true);
        Smpdtl d1 = wsAnalyse(ws, w.addSample(100.0, null, "DC", "a"), hdr);
        Smpdtl d2 = wsAnalyse(ws, w.addSample(200.0, null, "DC", "b"), hdr);
        d1.insertOccurrence(new TaxonOcc.Builder(ws, t, Situation.INSITU, false, 0).subjAbund("R"), w.getWellID(), false);
        d2.insertOccurrence(new TaxonOcc.Builder(ws, t, Situation.INSITU, false, 0).subjAbund("C"), w.getWellID(), false);
        // The reworked occurrence repeats R, which is already in use from d1.
        d2.insertOccurrence(new TaxonOcc.Builder(ws, t, Situation.RW, false, 0).subjAbund("R"), w.getWellID(), false);

        // A Default scheme is built from the abundances in use and attached to the header. The
        // entries come out as R (from d1), then C (from d2); the reworked R adds nothing.
        ws.checkDefaultAbnScheme();
        AbundanceScheme sch = ws.getAbundanceSchemeService().findAbundanceScheme(hdr.getAbnSchID()).orElseThrow();
        assertEquals("Default", sch.getName());
        assertEquals(List.of("R", "C"), sch.getEntries().stream().map(AbundanceScheme.AbundanceSchemeEntry::abr).toList());

        // a subjective abundance that is not alphabetic can't become a class
        SBdb ws2 = new SBdb(db);
        ws2.fillUser(db, db.getUser().getUsrID());
        ws2.setUser(TestDb.ADMIN);
        Taxon t2 = ws2.addTaxon(new Taxon.Builder().species("bulloides"), new Genus.Builder().genusName("Globigerina"),
                "FORAM", 5, "Globigerina bulloides");
        WsWell x = ws2.addWellToWorkspace(0, "file", h);
        Smpdtl dx = wsAnalyse(ws2, x.addSample(100.0, null, "DC", "a"), x.getAnalystHeader(TestDb.ADMIN, 'M', 1, true));
        dx.insertOccurrence(new TaxonOcc.Builder(ws2, t2, Situation.INSITU, false, 0).subjAbund("5%"), x.getWellID(), false);
        // The only abundance in use is 5%, so the check throws instead of building a scheme.
        assertThrows(SBException.class, ws2::checkDefaultAbnScheme);
    }
}
