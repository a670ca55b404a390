/*
 * Tests projects and their well lists: creation, duplicate names, membership, renaming and
 * deletion, each checked through fresh connections. Each project gets a default well list of its
 * own name, and adding wells to the project fills that list. Other tests cover interpretation
 * versions and analysts found through a project's wells. A last test shows that a browse-only user
 * cannot change projects.
 */
package model3;

import java.awt.Color;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.user.Userdef;

import model3.project.Project;
import model3.project.WellList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import util.InvalidFieldException;
import util.SBPermissionException;

import static org.junit.jupiter.api.Assertions.*;

/** Projects and well lists. */
class ProjectsJobTest {

    @TempDir
    Path dir;

    /**
     * Opens the existing database without creating it and logs in as the given user.
     */
    static SBdb reopen(Path dir, String abr, String pw) throws Exception {
        SBdb db = TestDb.connect(dir, false);
        db.login(abr, pw);
        return db;
    }

    /**
     * Drains the iterator into well codes, in the order the iterator gives them.
     */
    static List<String> codes(java.util.Iterator<Well> it) {
        List<String> l = new ArrayList<>();
        it.forEachRemaining(w -> l.add(w.getWellCode()));
        return l;
    }

    @Test
    void projectsListsAndMembership() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        Well a = SamplesJobTest.well(db, "W-1");
        Well b = SamplesJobTest.well(db, "W-2");
        Project p = db.addProject("North", "north wells");
        WellList def = db.getDefaultWellList(p.getID());
        assertEquals("North", def.getName());
        WellList extra = db.addWellList("Extra", "", p.getID());
        // Both are refused even though the case differs, so list and project names are unique
        // regardless of case.
        assertThrows(InvalidFieldException.class, () -> db.addWellList("extra", "", p.getID()));
        assertThrows(InvalidFieldException.class, () -> db.addProject("NORTH", ""));

        db.addWellsToProject(new ArrayList<>(List.of(a, b)), p.getID());
        db.addWellToWellList(a, extra.getID());
        db.commit();
        assertEquals(List.of("W-1", "W-2"), codes(db.getWellIterator(def.getID())));
        // Adding a well to the project records that project's ID for it.
        assertEquals(Set.of(p.getID()), db.getProjIDs(a));

        // Removing W-2 from the project also takes it off the default list, as the reopened
        // default list shows.
        db.removeWellFromProject(b, p.getID());
        db.removeWellsFromWellList(List.of(a), extra.getID());
        p.update(db, "North Sea", "renamed");
        extra.update(db, "Extra2", "d");
        db.commit();
        db.close();

        SBdb again = reopen(dir, TestDb.ADMIN, TestDb.PASSWORD);
        // Lookup by name ignores case, and the renamed project keeps its ID.
        Project p2 = again.getProject("north sea");
        assertEquals(p.getID(), p2.getID());
        assertEquals("renamed", p2.getDescription());
        assertEquals(List.of("W-1"), codes(again.getWellIterator(def.getID())));
        assertEquals(List.of(), codes(again.getWellIterator(extra.getID())));
        assertEquals(List.of("Extra2", "North"), again.getWellListService().getWellLists(p.getID()).stream()
                .map(WellList::getName).sorted().collect(Collectors.toList()));

        again.deleteWellList(extra.getID());
        // After deletion, the project and its well lists are gone, but the wells themselves
        // remain.
        again.deleteProject(p.getID(), true, true);
        again.commit();
        assertNull(again.getProject("north sea"));
        again.close();
        SBdb third = reopen(dir, TestDb.ADMIN, TestDb.PASSWORD);
        assertTrue(third.getProjects().isEmpty());
        assertTrue(third.getWellListService().getWellLists(p.getID()).isEmpty());
        assertNotNull(third.getWell(a.getWellID()));
        third.close();
    }

    @Test
    void versionsAndAnalystsInProject() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        Well a = SamplesJobTest.well(db, "W-1");
        Well b = SamplesJobTest.well(db, "W-2");
        Project p = db.addProject("P", "");
        db.addWellsToProject(new ArrayList<>(List.of(a)), p.getID());
        // Only W-1 belongs to the project. ADMIN analyses W-1, while U2 analyses W-2, outside the
        // project.
        a.addAnalystHeader(TestDb.ADMIN, 'M', 1, null, null, null, null, "", 0, 0, Color.BLUE);
        db.addUser("U2", "Second", "u2", Discipline.MICRO, Color.RED, "pw", TestDb.ADMIN_PRIV);
        b.addAnalystHeader("U2", 'M', 1, null, null, null, null, "", 0, 0, Color.BLUE);
        InterpHdr v1 = db.addInterp("v1", null);
        // Giving a W-1 sample an age in v1 is what makes v1 a version in the project.
        a.setSampleAge(a.addSample(100.0, null, "DC", "s"), v1.getInterpID(), 10.0, null, null, null, null);
        db.commit();

        assertEquals(Set.of(v1), db.getVersionsInProject(p.getID()));
        assertEquals(List.of(TestDb.ADMIN),
                db.getAnalystsInProject(p.getID(), null).stream().map(Userdef::getAbr).toList());
        assertEquals(List.of(TestDb.ADMIN),
                db.getAnalystsInProject(p.getID(), Discipline.MICRO).stream().map(Userdef::getAbr).toList());
        // A discipline without analysts gives null, not an empty list.
        assertNull(db.getAnalystsInProject(p.getID(), Discipline.NANNO));
        db.close();
    }

    @Test
    void readOnlyUserCannotChangeProjects() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        Project p = db.addProject("P", "");
        // STBROWSE alone gives read access only.
        db.addUser("RO", "Read only", "ro", Discipline.MICRO, Color.RED, "pw", Userdef.STBROWSE);
        db.commit();
        db.close();
        SBdb ro = reopen(dir, "RO", "pw");
        assertThrows(SBPermissionException.class, () -> ro.addProject("Q", ""));
        assertThrows(SBPermissionException.class, () -> ro.getProject(p.getID()).update(ro, "X", ""));
        assertThrows(SBPermissionException.class, () -> ro.deleteProject(p.getID(), false, false));
        ro.close();
    }
}
