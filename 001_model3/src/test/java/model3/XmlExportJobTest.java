package model3;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.taxon.Category;
import com.valdetix.model3.taxon.process.TaxonAdd;
import com.valdetix.model3.well.WellHeader;

import org.jdom2.Document;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import util.SBException;

import static org.junit.jupiter.api.Assertions.*;

/** J31-J34: workspace XML written, read back and linked into a database. */
class XmlExportJobTest {

    @TempDir
    Path dir;

    /** A database with a licence row, category FOBC, taxon Ammodiscus tenuis, a well W-1 with one sample. */
    static SBdb filledDb(Path dir) throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        try (PreparedStatement ps = db.getDatabase().prepareStatement(
                "INSERT INTO " + db.DBTableName("licence") + " (company, location, code) VALUES (?, ?, ?)")) {
            ps.setString(1, "");
            ps.setString(2, "");
            ps.setInt(3, 0);
            ps.executeUpdate();
        }
        new Licence(db).setLicence("Acme & Co", "Oslo");
        db.setLicenceCustomer(new Licence(db));

        Category cat = new Category("FOBC");
        cat.setDiscipline(Discipline.MICRO);
        cat.setName("Benthic forams");
        db.getCategoryService().addCategory(cat);
        com.valdetix.model3.taxon.Genus g = new com.valdetix.model3.taxon.Genus();
        g.setGenusName("Ammodiscus");
        g.setCategory(cat);
        com.valdetix.model3.taxon.Taxon t = new com.valdetix.model3.taxon.Taxon();
        t.setGenus(g);
        t.setSpecies("tenuis");
        t.setAuthor("Brady 1881");
        TaxonAdd add = TaxonAdd.attemptAddWithoutConfirmations(db.getTaxonService(), db.getGenusService(), t);
        assertTrue(add.succeeded(), add.getResult().resultMessage());

        WellHeader h = new WellHeader();
        h.setWellCode("W-1");
        h.setWellName("Alpha 1");
        h.setCountry("Norway");
        h.setTerminalDepth(3000);
        Well w = db.addWell(h);
        w.getSamples();
        w.addSample(1000.0, 1010.0, "CU", "S1");
        db.commit();
        return db;
    }

    static SBdb workspace(SBdb db, Set<Integer> dataTypes) throws Exception {
        SBdb ws = new SBdb(db);
        ws.fillUser(db, 1);
        ws.setUser(TestDb.ADMIN);
        WsWell wsw = ws.addWellToWorkspace(db.getWell("W-1"));
        wsw.fillData(dataTypes, 0);
        for (com.valdetix.model3.taxon.Taxon t : db.getTaxonService().getAllTaxa())
            ws.fillTaxon(db, db.getTaxon(t.getSpecID()));
        IGDScheme sch = ws.addIGDScheme(3, "Chrono", "test scheme");
        return ws;
    }

    @Test
    void explore() throws Exception {
        SBdb db = filledDb(dir);
        Set<Integer> dataTypes = new HashSet<>(Set.of(SBdb.DTSAMPLES));
        SBdb ws = workspace(db, dataTypes);
        File xml = dir.resolve("ws.xml").toFile();
        List<File> files = new ArrayList<>();
        ws.writeXML(new BufferedWriter(new FileWriter(xml)), dataTypes, db, files, true, false);
        System.out.println(Files.readString(xml.toPath()));
        Document doc = new SAXBuilder().build(xml);
        SBdb back = new SBdb(db);
        List<SBException> ex = new ArrayList<>();
        back.parseXMLDocument(doc, new HashSet<>(), null, xml.getName(), 0, ex);
    }
}
