/*
 * Checks first-time setup and login: TestDb.newLoggedIn creates the administrator as user 1, a
 * later connection logs in with the stored password, and login rejects a wrong password, a wrongly
 * cased password, an unknown name and a user with no privilege.
 */
package model3;

import java.awt.Color;
import java.nio.file.Path;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.user.Userdef;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import util.SBException;

import static org.junit.jupiter.api.Assertions.*;

class StartTest {

    @TempDir
    Path dir;

    @Test
    void firstAdministratorIsStoredAndLogsInAgain() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        assertEquals(TestDb.ADMIN, db.getUser().getAbr());
        // The first administrator is user ID 1.
        assertEquals(1, db.getUserID());
        db.close();

        // After connect, no user is logged in until login is called.
        SBdb again = TestDb.connect(dir, false);
        assertTrue(again.login(TestDb.ADMIN, TestDb.PASSWORD));
        Userdef u = again.getUser();
        assertEquals(1, u.getUsrID());
        assertEquals("Administrator", u.getName());
        assertEquals(TestDb.ADMIN_SYSNAME, u.getSysName());
        assertEquals(Discipline.MICRO, u.getDiscipline());
        assertEquals(TestDb.ADMIN_PRIV, u.getPriv());
        assertFalse(u.isReadOnly());
        again.close();
    }

    @Test
    void loginRefusesWrongPasswordUnknownUserAndNoPrivilege() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        db.addUser("NOP", "No privilege", "nopriv", Discipline.MICRO, Color.BLACK, "x", 0);
        db.commit();
        db.close();

        SBdb again = TestDb.connect(dir, false);
        assertEquals("Password incorrect",
                assertThrows(SBException.class, () -> again.login(TestDb.ADMIN, "wrong")).getMessage());
        assertEquals("Password incorrect",
                assertThrows(SBException.class, () -> again.login(TestDb.ADMIN, TestDb.PASSWORD.toUpperCase())).getMessage());
        assertEquals("Login name not recognised",
                assertThrows(SBException.class, () -> again.login("XYZ", TestDb.PASSWORD)).getMessage());
        // NOP was added with privilege 0, and getDefaultUser refuses it.
        assertThrows(SBException.class, () -> again.getDefaultUser("NOPRIV"));
        // None of the failed attempts left a current user.
        assertNull(again.getUser());
        // a unique, privileged system name stands in for the password
        assertEquals(TestDb.ADMIN, again.getDefaultUser("ADMIN"));
        // Once getDefaultUser has matched the admin, an empty password is accepted.
        assertTrue(again.login(TestDb.ADMIN, ""));
        again.close();
    }
}
