/*
 * Connects to an H2 database and creates the tables and the first user only when the schema check
 * fails, so later runs just log in. GenericReader then fills a workspace and the data-type set.
 * Each workspace well is matched, linked to a database well or given a new one, updated and
 * stored, and one commit follows the loop.
 */
import java.awt.Color;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.db.BasicConnectionFactory;
import com.valdetix.model3.db.ConnectionDetails;
import com.valdetix.model3.db.ConnectionDetailsHelper;
import com.valdetix.model3.db.DBDriverType;
import com.valdetix.model3.user.Userdef;

import model3.GenericReader;
import model3.SBdb;
import model3.Well;
import model3.WsWell;

/**
 * The start on a new database folder (args[0]): an empty H2 database, the schema shipped in the jar,
 * the first administrator, login. Then a small well list (args[1], default examples/wells.txt) is read
 * into a workspace, stored into the database, and the wells stored are printed.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        String wellFile = args.length > 1 ? args[1] : "examples/wells.txt";

        ConnectionDetails cd = ConnectionDetailsHelper.getConnectionDetails(DBDriverType.H2,
                dir.getAbsolutePath() + "/db", true, null, "sa", "", null, false);
        SBdb db = new SBdb();
        db.connect(new BasicConnectionFactory(cd));
        if (!db.validSchema()) {
            // createTables takes a File, so the schema inside the jar is copied out first.
            // REPLACE_EXISTING is needed because createTempFile has already made an empty file at
            // that path, and Files.copy would otherwise fail.
            File schema = File.createTempFile("schema", ".txt");
            try (InputStream in = SBdb.class.getResourceAsStream("/model3/schema.txt")) {
                Files.copy(in, schema.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            db.createTables(schema);
            db.addUser("ADM", "Administrator", "admin", Discipline.MICRO, Color.BLUE, "secret",
                    Userdef.STBROWSE | Userdef.STUPDATE | Userdef.STADDUSR | Userdef.STKEYUSR);
            db.commit();
        }
        // On runs that find a valid schema, this login needs the ADM user with password secret
        // made on the first run.
        db.login("ADM", "secret");

        SBdb ws = new SBdb(db);
        Set<Integer> dataTypes = new HashSet<>();
        new GenericReader(ws, wellFile, dataTypes);
        for (Iterator<Well> it = ws.getWellIterator(); it.hasNext(); ) {
            WsWell wsWell = (WsWell) it.next();
            // When matching finds no database well, a copy of the workspace header becomes a new
            // database well, and that well becomes the link that store writes to.
            wsWell.match(db, true);
            if (wsWell.getLink() == null)
                wsWell.setLink(db.addWell(wsWell.getHeader().getWellHeaderCopy()));
            wsWell.updateStatus(dataTypes);
            wsWell.store(dataTypes);
        }
        db.commit();

        for (Iterator<Well> it = db.getWellIterator(); it.hasNext(); ) {
            Well well = it.next();
            System.out.println(well.getWellID() + "\t" + well.getWellName() + "\t" + well.getWellCode() + "\t" + well.getHeader().getWellHeaderCopy().getCountry());
        }
        db.close();
    }
}
