/*
 * Tests the path that taxa, a synonym scheme, a taxon group and an age curve take from one
 * database, through a workspace, into a second database, where they are read back after reopening.
 * The source objects are filled into the workspace first, and then copied from the workspace into
 * the target. Each copied workspace object keeps a link to its target copy, and the test reads the
 * target IDs through these links. The genus has to be copied before the group can be.
 */
package model3;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The non-well objects of a workspace (taxa, genera, groups, synonymy, age curves) stored into a database. */
class WorkspaceObjectsJobTest {

    @TempDir
    Path dir;

    @Test
    void dictionariesAndCurveOfAWorkspaceAreStoredInAnotherDatabase() throws Exception {
        // source database: taxa, a synonym, a group of one species and one genus, an age curve
        SBdb src = TestDb.newLoggedIn(dir.resolve("a"));
        // The category has to exist before any taxon that names it is added.
        TaxaJobTest.addCategory(src, "FORAM");
        int bull = TaxaJobTest.addOk(src, "Globigerina bulloides", "FORAM");
        int praeb = TaxaJobTest.addOk(src, "Globigerina praebulloides", "FORAM");
        int orb = TaxaJobTest.addOk(src, "Orbulina universa", "FORAM");
        int menardii = TaxaJobTest.addOk(src, "Globorotalia menardii", "FORAM");
        int synSchID = src.addSynonymScheme("Syn").getSchID();
        // Records praebulloides as a synonym of bulloides under the scheme, which comes back at 80
        // as the map dbPraeb to dbBull.
        src.getSynonymService().addSynonym(synSchID, praeb, bull);
        TxGroup grp = src.addTxGroup("Planktics", "PL", 0, 0, Color.RED);
        grp.addTaxa(List.of(src.getTaxon(orb)));
        // The group gets this genus directly, not through one of its taxa, which is why the group
        // copy at 59 fails until the genus is stored.
        grp.addGenera(List.of(src.getTaxon(menardii).getGenus()));
        File f = dir.resolve("d18O.txt").toFile();
        // Depth and value pairs; at 15, halfway between 10 (2.0) and 20 (4.0), the curve gives
        // 3.0, checked at 87.
        Files.writeString(f.toPath(), "0 1.0\n10 2.0\n20 4.0\n");
        AgeCurve curve = new AgeCurve(f, "d18O", "permil", Color.RED, AgeCurve.STYLE_SOLID, 1.5f, 0);
        src.addAgeCurve(curve);
        src.commit();

        SBdb ws = WorkspaceStoreJobTest.workspace(src);
        ws.fillTxList(src, List.of(src.getTaxon(praeb)), synSchID);
        ws.fillTxGroup(src, grp.getID());
        AgeCurve wsCurve = ws.fillAgeCurve(src, curve.getCurveID());
        // a curve read from a file has no ID, and a workspace cannot give it one
        assertThrows(IllegalStateException.class,
                () -> ws.addAgeCurve(new AgeCurve(f, "other", "permil", Color.RED, 0, 1f, 0)));

        // target database
        SBdb db = TestDb.newLoggedIn(dir.resolve("b"));
        TaxaJobTest.addCategory(db, "FORAM");
        // The category is looked up again in the target, because the source's category object
        // belongs to the other database.
        var foram = db.getCategoryService().findCategory("FORAM").orElseThrow();
        for (Taxon t : ws.getTaxa()) {
            // Each workspace taxon is copied and linked, and 70 to 72 read the target IDs through
            // these links.
            db.fillTaxonFromWorkspace(ws, t.getTaxonCopy(), foram);
        }
        TxGroup wsGrp = ws.getTxGroup(grp.getID());
        // the group's genus is not linked by its taxa: the group is refused until the genus is stored
        assertThrows(util.SBException.class, () -> db.copyToDatabase(ws, wsGrp, 0));
        Genus wsGenus = ws.getGenus(src.getTaxon(menardii).getGenus().getGenID());
        Genus dbGenus = db.fillGenusFromWorkspace(ws, wsGenus);
        // A second fill of the same genus returns the same target object instead of adding
        // another.
        assertSame(dbGenus, db.fillGenusFromWorkspace(ws, wsGenus));
        TxGroup dbGrp = db.copyToDatabase(ws, wsGrp, 0);
        assertSame(dbGrp, wsGrp.getLink());
        // The first add stores the scheme and returns 1; the repeat at 66 returns 0.
        assertEquals(1, db.addWsSynonymScheme(ws, ws.getSynSch(synSchID)));
        assertEquals(0, db.addWsSynonymScheme(ws, ws.getSynSch(synSchID)));
        AgeCurve dbCurve = wsCurve.copyToDatabase(ws, db);
        // The copy has to be added to the target before its curve ID can be read back at 85.
        db.addAgeCurve(dbCurve);
        db.commit();
        // The IDs are taken before closing, to look the objects up in the reopened database.
        int dbBull = ws.getTaxon(bull).getLink().getSpecID();
        int dbPraeb = ws.getTaxon(praeb).getLink().getSpecID();
        int dbOrb = ws.getTaxon(orb).getLink().getSpecID();
        db.close();

        SBdb again = TestDb.connect(dir.resolve("b"), false);
        again.login(TestDb.ADMIN, TestDb.PASSWORD);
        assertEquals("Globigerina praebulloides", again.getTaxon(dbPraeb).toString(false, false, false));
        SynonymScheme syn = again.getSynSchemes().stream().filter(s -> s.getName().equals("Syn")).findFirst()
                .orElseThrow();
        assertEquals(Map.of(dbPraeb, dbBull),
                syn.getSynonyms());
        TxGroup g = again.getTxGroup("Planktics");
        assertEquals(java.util.Set.of(dbOrb), g.getSpecIDs());
        assertEquals(List.of("Globorotalia"), again.getTxGroupGenera(g).stream().map(Genus::getGenus).toList());
        AgeCurve c = again.getAgeCurve(dbCurve.getCurveID());
        assertEquals("d18O", c.getTitle());
        assertEquals(3.0, c.getValue(15), 1e-9);
        again.close();
    }
}
