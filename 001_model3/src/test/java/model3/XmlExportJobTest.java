/*
 * Builds a small database through SBdb with a licence row, two users, a category, two taxa joined
 * by a synonym scheme and one well with a sample. It copies that data into a workspace and writes
 * it as XML, then checks several read paths. SBdb.parseXMLDocument reads it back into a workspace,
 * XmlReader reads a plain document or a zip holding a type image, and LinkedWorkspace links a read
 * workspace to a second database. The static helpers chain: exportFull calls workspace on a db
 * from filledDb. Tests compare taxon sets through taxonNames, so list order does not matter. Tests
 * needing two databases put them in subfolders a and b of the test folder.
 */
package model3;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.image.ImageRecord;
import com.valdetix.model3.image.PicPathImageLoader;
import com.valdetix.model3.image.TaxonImageSet;
import com.valdetix.model3.taxon.Category;
import com.valdetix.model3.taxon.process.TaxonAdd;
import com.valdetix.model3.user.User;
import com.valdetix.model3.well.WellHeader;
import com.valdetix.model3.ws.LinkedWorkspace;
import com.valdetix.model3.ws.Workspace;
import com.valdetix.model3.ws.WorkspaceExportHelper;
import com.valdetix.model3.ws.reader.XmlReader;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import util.SBException;

import static org.junit.jupiter.api.Assertions.*;

/** Workspace XML written, read back and linked into a database. */
class XmlExportJobTest {

    /**
     * JUnit gives each test method a fresh empty folder here, so the database files and XML of one
     * test never meet those of another.
     */
    @TempDir
    Path dir;

    /** Category FOBC (Benthic forams) in db. */
    static Category addFobc(SBdb db) {
        Category cat = new Category("FOBC");
        cat.setDiscipline(Discipline.MICRO);
        cat.setName("Benthic forams");
        // Callers keep the returned category rather than the local cat and pass it on to addTaxon
        // as the genus category.
        return db.getCategoryService().addCategory(cat);
    }

    /**
     * Adds a taxon under genus Ammodiscus in the given category through TaxonAdd with no
     * confirmation steps. It fails the test with the result message if the add did not succeed,
     * and returns the new species ID. Each call builds its own Genus object with the same name.
     */
    static int addTaxon(SBdb db, Category cat, String species) {
        com.valdetix.model3.taxon.Genus g = new com.valdetix.model3.taxon.Genus();
        g.setGenusName("Ammodiscus");
        g.setCategory(cat);
        com.valdetix.model3.taxon.Taxon t = new com.valdetix.model3.taxon.Taxon();
        t.setGenus(g);
        t.setSpecies(species);
        t.setAuthor("Brady 1881");
        TaxonAdd add = TaxonAdd.attemptAddWithoutConfirmations(db.getTaxonService(), db.getGenusService(), t);
        assertTrue(add.succeeded(), add.getResult().resultMessage());
        return add.getSpecID();
    }

    /**
     * A database with a licence (Acme &amp; Co, Oslo), a second user ANA, category FOBC, taxa Ammodiscus
     * tenuis and planus (a synonym of tenuis in scheme "Syn") and a well W-1 with one sample.
     */
    static SBdb filledDb(Path dir) throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        // the LICENCE row is updated by setLicence, so the test puts an empty row first
        try (PreparedStatement ps = db.getDatabase().prepareStatement(
                "INSERT INTO " + db.DBTableName("licence") + " (company, location, code) VALUES (?, ?, ?)")) {
            ps.setString(1, "");
            ps.setString(2, "");
            ps.setInt(3, 0);
            ps.executeUpdate();
        }
        // A second Licence over the same db is then set as the customer. The Prologue of every
        // export below carries Acme & Co and Oslo, which the first two export tests check.
        new Licence(db).setLicence("Acme & Co", "Oslo");
        db.setLicenceCustomer(new Licence(db));
        // workspace copies users 1 and 2, and the full export expects ADM and ANA back, so the
        // tests rely on ANA being the second user after the administrator.
        db.addUser("ANA", "Analyst", "ana", Discipline.PALY, Color.RED, "pw", TestDb.ADMIN_PRIV);

        Category cat = addFobc(db);
        int tenuis = addTaxon(db, cat, "tenuis");
        int planus = addTaxon(db, cat, "planus");
        int synSchID = db.addSynonymScheme("Syn").getSchID();
        // planus is the synonym and tenuis the preferred term; the zip test reads this back as the
        // map planus to tenuis.
        db.getSynonymService().addSynonym(synSchID, planus, tenuis);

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

    /** The db well, taxa and both users copied into a workspace, plus a new chronostrat scheme. */
    static SBdb workspace(SBdb db, Set<Integer> dataTypes) throws Exception {
        SBdb ws = new SBdb(db);
        ws.fillUser(db, 1);
        ws.fillUser(db, 2);
        ws.setUser(TestDb.ADMIN);
        // filledDb adds only W-1, so the first well from the iterator is that well.
        WsWell wsw = ws.addWellToWorkspace(db.getWellIterator().next());
        wsw.fillData(dataTypes, 0);
        for (com.valdetix.model3.taxon.Taxon t : db.getTaxonService().getAllTaxa()) {
            ws.fillTaxon(db, db.getTaxon(t.getSpecID()));
        }
        // The full export test reads this back as IGD scheme 1 with type 3, so it is the only IGD
        // scheme the workspace holds.
        ws.addIGDScheme(3, "Chrono", "test scheme");
        return ws;
    }

    /**
     * Writes the workspace built from db, with samples as the only data type, to ws.xml in dir.
     * Each call uses the same file name, so a second export into the same folder replaces the
     * first. The list for extra files stays empty because these taxa have no images.
     */
    static File exportFull(SBdb db, Path dir) throws Exception {
        Set<Integer> dataTypes = new HashSet<>(Set.of(SBdb.DTSAMPLES));
        SBdb ws = workspace(db, dataTypes);
        File xml = dir.resolve("ws.xml").toFile();
        ws.writeXML(new BufferedWriter(new FileWriter(xml)), dataTypes, db, new ArrayList<>(), true, false);
        return xml;
    }

    /**
     * Turns each taxon into its toString(true, true) text and sorts, so two taxon lists compare
     * equal whatever order their services return them in.
     */
    static List<String> taxonNames(List<com.valdetix.model3.taxon.Taxon> taxa) {
        return taxa.stream().map(t -> t.toString(true, true)).sorted().toList();
    }

    /**
     * Exports and parses back into a fresh workspace over the same db. parseXMLDocument is given a
     * list to collect problems, and the test requires that list to be empty before it compares the
     * well, the sample depths and label, the taxa, the scheme and the user abbreviations.
     */
    @Test
    void fullExportReadsBackTheSameWellsTaxaSchemesAndUsers() throws Exception {
        SBdb db = filledDb(dir);
        Document doc = new SAXBuilder().build(exportFull(db, dir));
        Element prologue = doc.getRootElement().getChild("Prologue");
        // The company name holds an ampersand, so this checks that it was escaped when written and
        // comes back as a plain & when read.
        assertEquals("Acme & Co", prologue.getChildText("Organisation"));
        assertEquals("Oslo", prologue.getChildText("Location"));

        SBdb back = new SBdb(db);
        Set<Integer> dataTypes = new HashSet<>();
        List<SBException> exceptions = new ArrayList<>();
        back.parseXMLDocument(doc, dataTypes, null, "ws.xml", 0, exceptions);
        assertTrue(exceptions.isEmpty());

        Well well = back.getWellIterator().next();
        assertEquals("W-1", well.getWellCode());
        assertEquals("Alpha 1", well.getWellName());
        List<Sample> samples = well.getSamples();
        assertEquals(1, samples.size());
        assertEquals(1000.0, samples.get(0).getTopDepth(), 1e-9);
        assertEquals(1010.0, samples.get(0).getBaseDepth(), 1e-9);
        assertEquals("S1", samples.get(0).getLabel());

        assertEquals(taxonNames(db.getTaxonService().getAllTaxa()), taxonNames(back.getTaxonService().getAllTaxa()));
        IGDScheme scheme = back.getIGDScheme(1);
        assertEquals("Chrono", scheme.getName());
        assertEquals(3, scheme.getIGDType());
        assertEquals(List.of("ADM", "ANA"), back.getAllUsers().stream().map(User::getAbr).sorted().toList());
    }

    /**
     * Exports taxa only. fillTaxonList is given planus alone and must bring tenuis along as its
     * preferred term. A 7 by 5 JPEG becomes the type image of tenuis. writeXML names the image
     * file it needs in files, and the XML and that file are zipped together. XmlReader must then
     * rebuild the taxa, the Syn map, a single holotype record and an image of the same size from
     * the zip alone.
     */
    @Test
    void domainExportCarriesSynonymyAndTypeImagesThroughAZip() throws Exception {
        SBdb db = filledDb(dir);
        int synSchID = db.getSynSchemes().stream().filter(s -> s.getName().equals("Syn")).findFirst().orElseThrow().getSchID();
        com.valdetix.model3.taxon.Taxon planus = db.getTaxonService().getAllTaxa().stream()
                .filter(t -> t.getSpecies().equals("planus")).findFirst().orElseThrow();
        // The image is attached to this species ID, the preferred term that Syn gives for planus.
        int tenuisID = db.getSynonymService().getPreferredTerm(synSchID, planus.getSpecID(), db.getTaxonService())
                .orElseThrow().getSpecID();

        Workspace target = new Workspace();
        new WorkspaceExportHelper(db, target).fillTaxonList(List.of(planus), synSchID);
        // the preferred term comes along with the synonym
        assertEquals(taxonNames(db.getTaxonService().getAllTaxa()), taxonNames(target.getTaxonService().getAllTaxa()));

        // a type image for tenuis, loaded from its file path
        File jpg = dir.resolve("tenuis.jpg").toFile();
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        target.setImageLoader(new PicPathImageLoader());
        int setID = target.getImageRecordService().storeImageSet(0,
                List.of(new ImageRecord(0, "holotype", jpg.getPath())), target.getImageLoader());
        target.getTaxonImageService().addTaxonImageSet(tenuisID, new TaxonImageSet(setID, tenuisID, true));

        File xml = dir.resolve("taxa.xml").toFile();
        List<File> files = new ArrayList<>();
        // An empty data-type set writes no well data. files collects the image files the XML
        // refers to, and there is exactly one here.
        target.writeXML(new BufferedWriter(new FileWriter(xml)), new HashSet<>(), db, files, true, false);
        assertEquals(1, files.size());
        File zipFile = dir.resolve("taxa.zip").toFile();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File f : List.of(xml, files.get(0))) {
                // Entries are stored under bare file names, and the read picPath is expected to
                // equal the image file's name, so the reader finds the image under that entry.
                zos.putNextEntry(new ZipEntry(f.getName()));
                zos.write(Files.readAllBytes(f.toPath()));
                zos.closeEntry();
            }
        }

        try (ZipFile zip = new ZipFile(zipFile)) {
            Document doc = new SAXBuilder().build(zip.getInputStream(zip.getEntry("taxa.xml")));
            assertEquals("Acme & Co", doc.getRootElement().getChild("Prologue").getChildText("Organisation"));
            Workspace read = new XmlReader(doc, zip).getWorkspace();
            assertEquals(taxonNames(db.getTaxonService().getAllTaxa()), taxonNames(read.getTaxonService().getAllTaxa()));
            assertEquals("Syn", read.getSynonymService().getSchemeName(synSchID));
            assertEquals(Map.of(planus.getSpecID(), tenuisID), read.getSynonymService().getSchemeEntries(synSchID));

            int readSetID = read.getTaxonImageService().getTypeImageSetID(tenuisID);
            List<ImageRecord> records = read.getImageRecordService().getImageRecords(readSetID);
            assertEquals(1, records.size());
            assertEquals("holotype", records.get(0).caption());
            assertEquals(files.get(0).getName(), records.get(0).picPath());
            // AWT gives -1 for a size it does not yet know, so matching 7 and 5 also shows that
            // the image was fully read from the zip.
            java.awt.Image img = read.getImageLoader().getImage(records.get(0));
            assertEquals(7, img.getWidth(null));
            assertEquals(5, img.getHeight(null));
            // planus never got an image set, and the service reports that as 0.
            assertEquals(0, read.getTaxonImageService().getTypeImageSetID(planus.getSpecID()));
        }
    }

    /**
     * The inner Taxon carries only SpeciesID 5 and must resolve to the taxon listed at top level,
     * so exactly one taxon results. No zip is passed because nothing refers to images.
     */
    @Test
    void groupListingItsTaxaInANestedTaxonListIsRead() throws Exception {
        // the nested layout: the group's own TaxonList names its taxa by SpeciesID only
        String xml = "<Workspace><TaxonList><Taxon><SpeciesID>5</SpeciesID><GenusID>3</GenusID>"
                + "<Genus>Ammodiscus</Genus><Species>tenuis</Species><Category>FOBC</Category></Taxon></TaxonList>"
                + "<TaxonGroup Name=\"G\"><GroupName>G</GroupName><GroupID>1</GroupID>"
                + "<TaxonList><Taxon><SpeciesID>5</SpeciesID></Taxon></TaxonList></TaxonGroup></Workspace>";
        Workspace read = new XmlReader(new SAXBuilder().build(new java.io.StringReader(xml)), null).getWorkspace();
        assertEquals(List.of("Ammodiscus tenuis"), read.getTaxonService().getAllTaxa().stream()
                .map(t -> t.getGenus().getGenusName() + " " + t.getSpecies()).toList());
    }

    /**
     * Reads a one-unit lithostrat sheet into the workspace and writes it. It then adds a composite
     * standard to the written document, parses that document into a new workspace and writes
     * again. Each of the two elements must appear once in the second output.
     */
    @Test
    void workspaceReadFromXmlIsWrittenAgain() throws Exception {
        // a white lithostrat unit is written without a Colour; a composite standard comes without an Audit
        SBdb db = filledDb(dir);
        SBdb ws = TextImportJobTest.workspace(db);
        IGDSchemeXLSReader.read(ws, Sheets.xls(dir, "lstrat.xls", Sheets.r("Unit name", "Strat_column", "Unit type",
                "Age_at_top", "Age_at_base"), Sheets.r("Lista", "North Sea", "Formation", "55", "58")), 2, true);
        File xml = dir.resolve("ws.xml").toFile();
        ws.writeXML(new BufferedWriter(new FileWriter(xml)), new HashSet<>(), db, new ArrayList<>(), true, false);
        Document doc = new SAXBuilder().build(xml);
        // The standard is detached from its own small document first, because a JDOM element can
        // belong to only one parent at a time.
        doc.getRootElement().addContent(new SAXBuilder().build(new java.io.StringReader(
                "<CompositeStandard Name=\"CS\"><Name>CS</Name><ID>1</ID></CompositeStandard>")).detachRootElement());

        SBdb back = new SBdb(db);
        back.parseXMLDocument(doc, new HashSet<>(), null, "ws.xml", 0, new ArrayList<>());
        java.io.StringWriter again = new java.io.StringWriter();
        back.writeXML(new BufferedWriter(again), new HashSet<>(), db, new ArrayList<>(), true, false);
        Element root = new SAXBuilder().build(new java.io.StringReader(again.toString())).getRootElement();
        List<String> written = new ArrayList<>();
        root.getDescendants(new ElementFilter("LithostratUnit")).forEach(u -> written.add(u.getChildText("UnitName")));
        root.getDescendants(new ElementFilter("CompositeStandard")).forEach(c -> written.add(c.getChildText("Name")));
        // Units come before standards because the two descendant scans run in that order, and one
        // name each shows that neither was lost or written twice.
        assertEquals(List.of("Lista", "CS"), written);
        db.close();
    }

    /**
     * The same layout as above plus a Genus entry with GenusID 3 in the group's list. FOBC, the
     * category the Taxon names, is added to the database before the parse. The group ends with
     * size 1 and has genus 3 as a member.
     */
    @Test
    void groupListingItsTaxaInANestedTaxonListIsReadIntoAWorkspace() throws Exception {
        // the same nested layout, read by SBdb.parseXMLDocument
        String xml = "<Workspace><TaxonList><Taxon><SpeciesID>5</SpeciesID><GenusID>3</GenusID>"
                + "<Genus>Ammodiscus</Genus><Species>tenuis</Species><Category>FOBC</Category></Taxon></TaxonList>"
                + "<TaxonGroup Name=\"G\"><GroupName>G</GroupName><GroupID>1</GroupID>"
                + "<TaxonList><Taxon><SpeciesID>5</SpeciesID></Taxon><Genus><GenusID>3</GenusID></Genus></TaxonList>"
                + "</TaxonGroup></Workspace>";
        SBdb db = TestDb.newLoggedIn(dir);
        addFobc(db);
        SBdb ws = new SBdb(db);
        ws.parseXMLDocument(new SAXBuilder().build(new java.io.StringReader(xml)), new HashSet<>(), null, "ws.xml", 0,
                new ArrayList<>());
        assertEquals(List.of("Ammodiscus tenuis"), ws.getTaxonService().getAllTaxa().stream()
                .map(t -> t.getGenus().getGenusName() + " " + t.getSpecies()).toList());
        TxGroup group = ws.getTxGroup(1);
        assertEquals(1, group.getSize());
        assertTrue(group.isGenusMember(3));
        db.close();
    }

    /**
     * Exports database a and removes every Category from the Taxon elements. It then links the
     * parsed workspace to database b, which holds only tenuis under FOBC and only the
     * administrator.
     */
    @Test
    void linkedWorkspaceMatchesAndAddsUsersAndTaxa() throws Exception {
        SBdb a = filledDb(dir.resolve("a"));
        Document doc = new SAXBuilder().build(exportFull(a, dir));
        // taxa without a category: planus gets the category of the uniquely matching database genus
        List<Element> taxa = new ArrayList<>();
        doc.getRootElement().getDescendants(new ElementFilter("Taxon")).forEach(taxa::add);
        taxa.forEach(tx -> tx.removeChild("Category"));
        XmlReader parsed = new XmlReader(doc, null);
        Workspace ws = parsed.getWorkspace();

        SBdb b = TestDb.newLoggedIn(dir.resolve("b"));
        int tenuisB = addTaxon(b, addFobc(b), "tenuis");
        b.commit();

        LinkedWorkspace linked = new LinkedWorkspace(parsed, b);
        linked.matchUnmatchedUsers();
        assertTrue(linked.hasUnmatchedUsers()); // ANA is not in b
        // While ANA is still unmatched, adding taxa throws, so this order is kept: users are
        // matched and added before taxa.
        assertThrows(IllegalStateException.class, linked::addUnmatchedTaxa);
        linked.addUnmatchedUsers();
        assertFalse(linked.hasUnmatchedUsers());
        User ana = ws.getUserService().findUserByAbr("ANA").orElseThrow();
        assertEquals("Analyst", linked.getUserLink(ana).orElseThrow().getName());
        assertNotNull(b.getUser("ANA"));

        com.valdetix.model3.taxon.Taxon wsTenuis = ws.getTaxonService().getAllTaxa().stream()
                .filter(t -> t.getSpecies().equals("tenuis")).findFirst().orElseThrow();
        com.valdetix.model3.taxon.Taxon wsPlanus = ws.getTaxonService().getAllTaxa().stream()
                .filter(t -> t.getSpecies().equals("planus")).findFirst().orElseThrow();
        // The call returns 0. Afterwards tenuis links to b's existing taxon, planus links to a b
        // taxon under Ammodiscus and FOBC, and b holds two taxa.
        assertEquals(0, linked.addUnmatchedTaxa());
        assertEquals(tenuisB, linked.getTaxonLink(wsTenuis).orElseThrow().getSpecID());
        com.valdetix.model3.taxon.Taxon planusB = linked.getTaxonLink(wsPlanus).orElseThrow();
        assertEquals("FOBC", planusB.getGenus().getCategory().getMnemonic());
        assertEquals("Ammodiscus", planusB.getGenus().getGenusName());
        assertEquals(2, b.getTaxonService().getAllTaxa().size());
        b.close();
        a.close();
    }

    /**
     * setUserLink and setTaxonLink throw for the targets 99 and 999, which b, with one user and
     * three taxa, does not have. A manual link of ANA to user 1 leaves no user unmatched, and that
     * user is the administrator. Linking tenuis to other overrides b's tenuis of the same name. A
     * null link keeps planus unlinked, so nothing is added and b keeps its three taxa. Excluding
     * planus removes it from the workspace only.
     */
    @Test
    void manualLinksAreKeptClearedAndChecked() throws Exception {
        SBdb a = filledDb(dir.resolve("a"));
        XmlReader parsed = new XmlReader(new SAXBuilder().build(exportFull(a, dir)), null);
        Workspace ws = parsed.getWorkspace();
        SBdb b = TestDb.newLoggedIn(dir.resolve("b"));
        Category fobc = addFobc(b);
        addTaxon(b, fobc, "tenuis");
        int otherB = addTaxon(b, fobc, "other");
        b.commit();
        int wsTenuis = specID(ws, "tenuis");
        int wsPlanus = specID(ws, "planus");
        int anaID = ws.getUserService().findUserByAbr("ANA").orElseThrow().getUserID();

        LinkedWorkspace linked = new LinkedWorkspace(parsed, b);
        assertThrows(IllegalStateException.class, () -> linked.setUserLink(anaID, 99));
        linked.setUserLink(anaID, 1);
        linked.matchUnmatchedUsers();
        assertFalse(linked.hasUnmatchedUsers());
        assertEquals(TestDb.ADMIN, linked.getUserLink(ws.getUserService().findUser(anaID).orElseThrow()).orElseThrow().getAbr());

        assertThrows(IllegalStateException.class, () -> linked.setTaxonLink(wsTenuis, 999));
        // a manual link survives matching; a cleared link is neither matched nor added
        linked.setTaxonLink(wsTenuis, otherB);
        linked.setTaxonLink(wsPlanus, null);
        assertEquals(0, linked.addUnmatchedTaxa());
        assertEquals(otherB, linked.getTaxonLink(ws.getTaxonService().findTaxon(wsTenuis).orElseThrow()).orElseThrow().getSpecID());
        assertTrue(linked.getTaxonLink(ws.getTaxonService().findTaxon(wsPlanus).orElseThrow()).isEmpty());
        assertEquals(2, b.getTaxonService().getAllTaxa().size());

        // excluded taxa leave the workspace
        linked.excludeTaxa(List.of(ws.getTaxon(linked.getDonorString(wsPlanus), wsPlanus, true)));
        assertTrue(ws.getTaxonService().findTaxon(wsPlanus).isEmpty());
        assertTrue(ws.getTaxonService().findTaxon(wsTenuis).isPresent());
        b.close();
        a.close();
    }

    /**
     * Gives the species ID of the first workspace taxon with this species name. orElseThrow raises
     * NoSuchElementException when there is none.
     */
    static int specID(Workspace ws, String species) {
        return ws.getTaxonService().getAllTaxa().stream().filter(t -> t.getSpecies().equals(species))
                .findFirst().orElseThrow().getSpecID();
    }
}
