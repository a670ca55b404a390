/*
 * Checks taxon groups and group sets through SBdb, reopening the database so that each check reads
 * stored rows. A group is filled from the taxa found in a well. Group and set names are refused
 * when they differ only in case. A set keeps its groups in order. Deleting a taxon from the loaded
 * model updates analyses and groups that are already in memory. Further tests check that the
 * abbreviation is stored and that refresh picks up a project change saved by another session.
 */
package model3;

import java.awt.Color;
import java.nio.file.Path;
import java.util.List;

import com.valdetix.model3.well.analysis.Situation;
import model3.project.Project;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import util.SBException;

import static org.junit.jupiter.api.Assertions.*;

/** Taxon groups and group sets; deleting taxa from the loaded model. */
class GroupsJobTest {

    @TempDir
    Path dir;

    @Test
    void groupFilledFromWellAndGroupSetStoredAndDeleted() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        TaxaJobTest.addCategory(db, "FORAM");
        int bull = TaxaJobTest.addOk(db, "Globigerina bulloides", "FORAM");
        int orb = TaxaJobTest.addOk(db, "Orbulina universa", "FORAM");
        int ruber = TaxaJobTest.addOk(db, "Globigerinoides ruber", "FORAM");
        Well w = TaxaJobTest.analysedWell(db, "W-1");
        Smpdtl dtl = TaxaJobTest.firstAnalysis(w);
        // Only two of the three taxa occur in the well; ruber stays out, so that filling a group
        // from the well can be told apart from taking every taxon.
        for (int id : List.of(bull, orb)) {
            dtl.insertOccurrence(new TaxonOcc.Builder(db, db.getTaxon(id), Situation.INSITU, false, 0), w.getWellID(),
                    true);
        }
        // The IDs are sorted because getWellTaxa's order is not asserted.
        assertEquals(List.of(bull, orb), db.getWellTaxa(w, 'M', TestDb.ADMIN).stream().map(Taxon::getSpecID).sorted()
                .toList());

        TxGroup g = db.addTxGroup("Planktics", "PL", 0, 0, Color.RED);
        // This fills g with the well's taxa for type 'M' and this user, bulloides and universa, as
        // the reopened group shows.
        db.insertGroupTaxa(g, w, 'M', TestDb.ADMIN);
        TxGroup other = db.addTxGroup("Others", "OT", 0, 0, Color.BLUE);
        other.addTaxa(List.of(db.getTaxon(ruber)));
        assertThrows(SBException.class, () -> db.addTxGroup("planktics", "P2", 0, 0, Color.RED));
        // The set keeps its groups in the order given, Planktics then Others, and the reopened set
        // lists them in that order.
        TxGroupSet set = db.addTxGroupSet("All", "both groups", 0, List.of(g, other), true);
        assertThrows(SBException.class, () -> db.addTxGroupSet("ALL", "", 0, List.of(g), false));
        db.commit();
        db.close();

        SBdb again = TestDb.reopen(dir);
        TxGroup g2 = again.getTxGroup("Planktics");
        assertEquals(java.util.Set.of(bull, orb), g2.getSpecIDs());
        assertEquals(2, again.getTxGroups().size());
        TxGroupSet set2 = again.getTxGroupSet(set.getID());
        assertEquals(List.of("Planktics", "Others"), set2.getGroups().stream().map(TxGroup::getName).toList());
        again.deleteTxGroupSet(set2);
        again.deleteTxGroup(again.getTxGroup("Others"));
        again.commit();
        again.close();

        SBdb third = TestDb.reopen(dir);
        assertNull(third.getTxGroup("Others"));
        assertNotNull(third.getTxGroup("Planktics"));
        assertTrue(third.getTxGroupSets().isEmpty());

        // deleting a taxon from the loaded model takes it out of the analyses and the groups
        Well w3 = third.getWell(w.getWellID());
        Smpdtl dtl3 = TaxaJobTest.firstAnalysis(w3);
        assertEquals(2, dtl3.getOccurUnsorted().size()); // occurrences loaded
        assertEquals(2, third.getTxGroup("Planktics").getSpecIDs().size()); // members loaded
        // The taxon is removed from objects this session has already loaded, dtl3 and the
        // Planktics group, with no reload in between.
        third.deleteSpeciesModel(List.of(orb), List.of());
        assertEquals(List.of(bull), dtl3.getOccurUnsorted().stream().map(o -> o.getTaxon().getSpecID()).toList());
        assertEquals(java.util.Set.of(bull), third.getTxGroup("Planktics").getSpecIDs());
        third.close();
    }

    @Test
    void groupAbbreviationIsStored() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        db.addTxGroup("Planktics", "PL", 0, 0, Color.RED);
        db.commit();
        db.close();
        SBdb again = TestDb.reopen(dir);
        assertEquals("PL", again.getTxGroup("Planktics").getAbr());
        again.close();
    }

    @Test
    void refreshTakesAGroupsProjectFromAnotherSession() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        Project p = db.addProject("North", "");
        TxGroup g = db.addTxGroup("Planktics", "PL", 0, 0, Color.RED);
        db.commit();
        Thread.sleep(1000); // updated times are stored to the second
        SBdb other = TestDb.reopen(dir);
        TxGroup o = other.getTxGroup("Planktics");
        // Only the project changes; the name, colour and description are passed back unchanged.
        o.updateDetails(o.getName(), o.getColour(), p.getID(), o.getDescr());
        other.commit();
        other.close();
        // refresh updates the g object that already exists in this session, not only what later
        // lookups return.
        db.refresh();
        assertEquals(p.getID(), g.getProjID());
        db.close();
    }
}
