/*
 * Tests user administration and the audit trail against a fresh database in a JUnit temporary
 * directory. Each test changes users or settings through one SBdb session, commits, and often
 * checks the result from a second connection or with a raw SQL count. Commits come before a close
 * or reconnect so that the next session reads the new rows. Logging in again on the same SBdb
 * switches the acting user, and later permission checks depend on that user.
 */
package model3;

import java.awt.Color;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.user.User;
import com.valdetix.model3.user.Userdef;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import util.SBException;
import util.SBPermissionException;

import static org.junit.jupiter.api.Assertions.*;

/** Users; audit trail. */
class UsersJobTest {

    @TempDir
    Path dir;

    /**
     * Browse plus update rights, used for users who must write data such as a new well.
     */
    private static final int RW = Userdef.STBROWSE | Userdef.STUPDATE;

    /**
     * Reads the first column of the first row, so the query must return at least one row; COUNT(*)
     * always does.
     */
    static int count(SBdb db, String sql) throws Exception {
        try (Statement st = db.getDatabase().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void addUpdateMergeAndDeleteUsers() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        db.addUser("BOB", "Bob", "bob", Discipline.PALY, Color.RED, "pw1", RW);
        db.addUser("CAT", "Cat", "cat", Discipline.NANNO, Color.GREEN, "pw2", RW);
        // A second user whose first argument differs from BOB's only in case is refused, and the
        // message names it as given.
        assertEquals("User: bob already exists",
                assertThrows(SBException.class, () -> db.addUser("bob", "B", "b", Discipline.PALY, Color.RED, "x", RW)).getMessage());
        List<User> all = db.getAllUsers();
        // The two added users plus the one TestDb.newLoggedIn already holds.
        assertEquals(3, all.size());
        assertEquals(3, db.getUsers().size());
        db.commit();
        db.close();

        // BOB logs in and creates a well: he is then its creator
        SBdb asBob = TestDb.connect(dir, false);
        asBob.login("BOB", "pw1");
        asBob.addWell(WellsJobTest.header("W-1", "Alpha", "UK"));
        asBob.commit();
        Userdef bob = asBob.getUser("BOB");
        // Creating the well wrote at least one audit record for BOB; the count is kept for the
        // merge check below.
        assertTrue(bob.getCountAudit() >= 1);
        int bobAudits = bob.getCountAudit();

        // update renames and re-keys BOB
        bob.update("BOB", "Robert", "rob", Discipline.PALY, Color.RED, "pw9", RW);
        asBob.commit();
        asBob.close();
        SBdb again = TestDb.connect(dir, false);
        // After commit and reconnect only the new password is accepted.
        assertThrows(SBException.class, () -> again.login("BOB", "pw1"));
        again.login("BOB", "pw9");
        assertEquals("Robert", again.getUser("BOB").getName());
        // Looking up "ROB" resolves the renamed login to the abbreviation BOB.
        assertEquals("BOB", again.getDefaultUser("ROB"));

        // merging BOB into CAT moves his audit records and removes him
        Userdef cat = again.getUser("CAT");
        int catAudits = cat.getCountAudit();
        again.mergeUsers(again.getUser("BOB"), cat);
        again.commit();
        // The Userdef fetched before the merge reports the combined count without being fetched
        // again.
        assertEquals(catAudits + bobAudits, cat.getCountAudit());
        assertEquals(0, count(again, "SELECT COUNT(*) FROM USERDEF WHERE abr='BOB'"));
        assertNull(again.getUser("BOB"));

        // deleting CAT clears his audit references
        again.login(TestDb.ADMIN, TestDb.PASSWORD);
        again.deleteUser("CAT");
        again.commit();
        assertNull(again.getUser("CAT"));
        // The Userdef held from before the deletion now counts no audit records.
        assertEquals(0, cat.getCountAudit());
        assertEquals(0, count(again, "SELECT COUNT(*) FROM USERDEF WHERE abr='CAT'"));
        again.close();
    }

    @Test
    void readOnlyUserMayNotDeleteUsers() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        db.addUser("RO", "Reader", "reader", Discipline.MICRO, Color.BLACK, "r", Userdef.STBROWSE);
        db.addUser("VIC", "Victim", "victim", Discipline.MICRO, Color.BLACK, "v", RW);
        db.commit();
        // Logging in again on the same connection makes RO the acting user for the next call.
        db.login("RO", "r");
        assertThrows(SBPermissionException.class, () -> db.deleteUser("VIC"));
        // The refused deletion leaves VIC both in the session and in the table.
        assertNotNull(db.getUser("VIC"));
        assertEquals(1, count(db, "SELECT COUNT(*) FROM USERDEF WHERE abr='VIC'"));
        db.close();
    }

    @Test
    void auditTrailRecordsUntilSwitchedOffBySuperUser() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        db.updateAuditTrail("TEST", "first", "second");
        // Two value strings give two AUDITTRAIL rows, attributed to ADM.
        assertEquals(2, count(db, "SELECT COUNT(*) FROM AUDITTRAIL WHERE data_type='TEST' AND user_id='ADM'"));

        db.setAuditTrail(false);
        db.updateAuditTrail("TEST", "not recorded");
        db.commit();
        // Still two rows: neither switching recording off nor the later update wrote anything.
        assertEquals(2, count(db, "SELECT COUNT(*) FROM AUDITTRAIL"));
        // another session reads the stored setting when it logs in
        SBdb other = TestDb.connect(dir, false);
        other.login(TestDb.ADMIN, TestDb.PASSWORD);
        assertFalse(other.getAuditTrail());
        other.close();

        db.setAuditTrail(true);
        // Switching recording on writes exactly one row with this description.
        assertEquals(1, count(db, "SELECT COUNT(*) FROM AUDITTRAIL WHERE descrip='Switch audit recording on'"));

        // without the super user bit (0x40) the setting may not change
        db.addUser("PLN", "Plain", "plain", Discipline.MICRO, Color.BLACK, "p", RW);
        db.commit();
        db.login("PLN", "p");
        // PLN holds browse and update rights, which are not enough to change the setting.
        assertTrue(assertThrows(SBPermissionException.class, () -> db.setAuditTrail(false))
                .getMessage().startsWith("You must be a super user"));
        assertTrue(db.getAuditTrail());
        db.close();
    }
}
