package model3;

import java.awt.Color;
import java.io.File;
import java.nio.file.Path;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.db.BasicConnectionFactory;
import com.valdetix.model3.db.ConnectionDetails;
import com.valdetix.model3.db.ConnectionDetailsHelper;
import com.valdetix.model3.db.DBDriverType;
import com.valdetix.model3.user.Userdef;

/**
 * Start of a test database: an H2 file database in a temporary folder, built from the shipped
 * table definitions, with its first administrator.
 */
public final class TestDb {

    public static final String ADMIN = "ADM";
    static final String ADMIN_SYSNAME = "admin";
    public static final String PASSWORD = "secret";
    /** browse + update + super user + key user (0x443) */
    static final int ADMIN_PRIV = Userdef.STBROWSE | Userdef.STUPDATE | Userdef.STADDUSR | Userdef.STKEYUSR;

    private TestDb() {
    }

    /** A new logged-in database in dir, with one administrator (ADMIN / PASSWORD). */
    public static SBdb newLoggedIn(Path dir) throws Exception {
        SBdb db = connect(dir, true);
        // new File(URI) accepts only a file: URI, so the schema has to be a plain file on the test
        // classpath, not inside a jar.
        db.createTables(new File(TestDb.class.getResource("/model3/schema.txt").toURI()));
        // The user is committed before login, so login finds it stored.
        db.addUser(ADMIN, "Administrator", ADMIN_SYSNAME, Discipline.MICRO, Color.BLUE, PASSWORD, ADMIN_PRIV);
        db.commit();
        db.login(ADMIN, PASSWORD);
        return db;
    }

    /** A new connection to the database in dir, logged in as the administrator. */
    public static SBdb reopen(Path dir) throws Exception {
        SBdb db = connect(dir, false);
        db.login(ADMIN, PASSWORD);
        return db;
    }

    /** A connection to the database in dir, not logged in. */
    public static SBdb connect(Path dir, boolean allowCreateEmpty) throws Exception {
        ConnectionDetails cd = ConnectionDetailsHelper.getConnectionDetails(DBDriverType.H2,
                dir.toAbsolutePath() + "/db", allowCreateEmpty, null, "sa", "", null, false);
        SBdb db = new SBdb();
        db.connect(new BasicConnectionFactory(cd));
        return db;
    }
}
