/*
 * Feeds small text files, written to the temporary directory, through each importer into a
 * workspace. The importers cover occurrence lists, generic well lists, taxon lists, BugWareReader,
 * RGReader, GeoSciReader, the tab-separated and fixed-column Sbugs text readers, and the SAX
 * handler. Each test then checks the wells, samples, occurrences, schemes and comments that were
 * built. Several tests store the workspace through store(), which copies taxa and abundance
 * schemes to the database, links them, matches or adds each well, stores it, commits, and reads it
 * back after TestDb.reopen. A reader's error dialog shows up as HeadlessException. The dt set
 * collects the codes the readers add to it.
 */
package model3;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Text-format importers into a workspace, then into the database. */
class TextImportJobTest {

    /**
     * JUnit gives each test method a new directory, which holds both the database and the input
     * files.
     */
    @TempDir
    Path dir;

    /**
     * Files.writeString writes the text as UTF-8 and replaces any earlier file of the same name.
     */
    static Path write(Path dir, String name, String text) throws Exception {
        Path p = dir.resolve(name);
        Files.writeString(p, text);
        return p;
    }

    /**
     * Drains the workspace's well iterator into a list in iteration order, casting each well to
     * WsWell.
     */
    static List<WsWell> wells(SBdb ws) {
        List<WsWell> list = new ArrayList<>();
        ws.getWellIterator().forEachRemaining(w -> list.add((WsWell) w));
        return list;
    }

    /** Workspace taxa not yet linked are added to the database in a FORAM category and linked. */
    static void storeTaxa(SBdb ws, SBdb db) throws Exception {
        // FORAM is created only when missing, because a test may already have added it.
        if (db.getCategoryService().findCategory("FORAM").isEmpty())
        {
            var cat = new com.valdetix.model3.taxon.Category("FORAM");
            cat.setDiscipline(com.valdetix.model3.Discipline.MICRO);
            cat.setName("FORAM");
            cat.setColour(java.awt.Color.RED);
            db.getCategoryService().addCategory(cat);
        }
        // Only taxa without a database link are copied; each copy goes to the database under the
        // FORAM category.
        for (Taxon t : ws.getTaxa())
            if (t.getLink() == null)
                db.fillTaxonFromWorkspace(ws, t.getTaxonCopy(), db.getCategoryService().findCategory("FORAM").orElseThrow());
    }

    /** Every workspace well into db, then commit; returns the database well IDs. */
    static List<Integer> store(SBdb ws, SBdb db, Set<Integer> dt) throws Exception {
        List<Integer> ids = new ArrayList<>();
        storeTaxa(ws, db);
        // workspace abundance schemes are added to the database and linked
        var wsSchemes = (com.valdetix.model3.well.analysis.hdr.AbundanceSchemeServiceImpl) ws.getAbundanceSchemeService();
        for (var sch : wsSchemes.getAllAbundanceSchemes())
            if (wsSchemes.getLinkObject(sch.getAbnSchID()) == null) {
                var copy = new com.valdetix.model3.well.analysis.hdr.AbundanceSchemeImpl(0);
                copy.setName(sch.getName());
                sch.getEntries().forEach(copy::addEntry);
                wsSchemes.setLink(sch.getAbnSchID(), db.getAbundanceSchemeService().addAbundanceScheme(copy));
            }
        for (Iterator<Well> it = ws.getWellIterator(); it.hasNext(); ) {
            WsWell w = (WsWell) it.next();
            // match looks for an existing database well; a new well is added from a copy of the
            // header only when the match leaves no link.
            w.match(db, true);
            // An empty or blank country is filled in before the header is copied into a new
            // database well.
            if (w.getHeader().getCountry() == null || w.getHeader().getCountry().isBlank())
                w.getHeader().setCountry("Norway");
            if (w.getLink() == null)
                w.setLink(db.addWell(w.getHeader().getWellHeaderCopy()));
            // The status is updated before the store, and both calls get the same dt set.
            w.updateStatus(dt);
            w.store(dt);
            // The returned IDs follow the iterator order, which is the order the readers loaded
            // the wells.
            ids.add(w.getLink().getWellID());
        }
        // There is one commit, after all wells are stored.
        db.commit();
        return ids;
    }

    static SBdb workspace(SBdb db) throws Exception {
        SBdb ws = new SBdb(db);
        // The logged-in user's record is copied into the workspace, and the admin is made its
        // current user.
        ws.fillUser(db, db.getUserID());
        ws.setUser(TestDb.ADMIN);
        return ws;
    }

    /**
     * Builds name=totalCount; for every occurrence of every analysis of the sample, for example
     * "Globigerina bulloides=12;".
     */
    static String occs(Sample s) {
        StringBuilder sb = new StringBuilder();
        for (Smpdtl d : s.getSmpdtls())
            for (TaxonOcc o : d.getOccurUnsorted())
                sb.append(o.getTaxon().toString(false, false)).append('=').append(o.getTotalCount()).append(';');
        return sb.toString();
    }

    @Test
    void occurrenceFileIsStored() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = workspace(db);
        // The "120-130" line opens a sample that holds the two counted taxa, and "150" followed by
        // "barren" opens a second sample with no taxa.
        Path f = write(dir, "w1.occ", "120-130\n12 Globigerina bulloides\n3 Orbulina universa\n150\nbarren\n");
        Set<Integer> dt = new HashSet<>();
        new OccFileReader(ws, f.toString(), dt, 'M', 'M', db.getUser());
        WsWell w = wells(ws).get(0);
        // The well name comes from the file name without its extension.
        assertEquals("w1", w.getWellName());
        assertEquals(2, w.getSamples().size());
        // The terminal depth equals 150, the deepest sample.
        assertEquals(150, w.getTD(), 1e-9);
        assertEquals("Globigerina bulloides=12;Orbulina universa=3;", occs(w.getSamples().get(0)));
        List<Integer> ids = store(ws, db, dt);
        db.close();
        SBdb again = TestDb.reopen(dir);
        Well stored = again.getWell(ids.get(0));
        stored.getAnalyses('M', null, 0); // loads the analyses of the samples
        List<Sample> samples = stored.getSamples();
        assertEquals(2, samples.size());
        // "120-130" without sample tops: the sample sits at its base
        assertEquals(130, samples.get(0).getDepth('M'), 1e-9);
        assertEquals("Globigerina bulloides=12;Orbulina universa=3;", occs(samples.get(0)));
        // The second sample's only analysis has the type BARREN.
        assertEquals(Smpdtl.AnalysisType.BARREN, samples.get(1).getSmpdtls().get(0).getAnalysisType());
    }

    @Test
    void genericWellListIsStored() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = new SBdb(db);
        // Lines are tab-separated name, code, country and depth; the two-field line and the blank
        // line add no well, which leaves two.
        Path f = write(dir, "wells.txt", "A-1\tA1\tNorway\t2500\nshort\tline\n\nB-2\tB2\tUK\t1800.5\n");
        Set<Integer> dt = new HashSet<>();
        new GenericReader(ws, f.toString(), dt);
        assertEquals(2, ws.getnLoadedWells());
        List<Integer> ids = store(ws, db, dt);
        db.close();
        SBdb again = TestDb.reopen(dir);
        Well b = again.getWell(ids.get(1));
        // The second column becomes the code and the first the name.
        assertEquals("B2", b.getWellCode());
        assertEquals("B-2", b.getWellName());
        assertEquals("UK", b.getHeader().getWellHeaderCopy().getCountry());
        assertEquals(1800.5, b.getHeader().getTD(), 1e-9);
    }

    /**
     * Lists taxa by species ID as ID:genus|subgenus|species|subspecies|author, so an empty part
     * shows as nothing between the bars.
     */
    static String taxa(SBdb ws) {
        StringBuilder sb = new StringBuilder();
        ws.getTaxa().stream().sorted(java.util.Comparator.comparingInt(Taxon::getSpecID)).forEach(t -> sb.append(t.getSpecID())
                .append(':').append(t.getGenusName()).append('|').append(t.getSubGenus()).append('|').append(t.getSpecies())
                .append('|').append(t.getSubSpecies()).append('|').append(t.getAuthor()).append(';'));
        return sb.toString();
    }

    @Test
    void taxonListIsGroupedAndStored() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = workspace(db);
        Path f = write(dir, "planktic.txt",
                "Globigerina bulloides d'Orbigny 1826\n\nGlobigerina (Globigerina) praebulloides\nOrbulina universa\n");
        // The group takes its name from the file, "planktic", as getTxGroup below shows.
        ws.parseTaxonList(f.toFile());
        // words after the genus go to the species: an author is only split off after qualifiers
        assertEquals("1:Globigerina||bulloides d'Orbigny 1826||;2:Globigerina|Globigerina|praebulloides||;3:Orbulina||universa||;",
                taxa(ws));
        TxGroup grp = ws.getTxGroup("planktic");
        assertEquals(3, grp.getSpecSize());
        // a second list into the same workspace is refused
        assertThrows(IllegalStateException.class, () -> ws.parseTaxonList(f.toFile()));

        storeTaxa(ws, db);
        // Taxa are stored and linked first; the group is then copied into the database with 0 as
        // its last argument.
        db.copyToDatabase(ws, grp, 0);
        db.commit();
        db.close();
        SBdb again = TestDb.reopen(dir);
        assertEquals(3, again.getTxGroup("planktic").getSpecSize());
    }

    static String pad(String s, int n) {
        // Left-justifies s in n columns; a longer string is not cut.
        return String.format("%-" + n + "s", s);
    }

    static String zones(WellInterp wi, int igdType) {
        StringBuilder sb = new StringBuilder();
        // A null list (no intervals of that type) yields an empty string.
        List<IGDIntervalZone> list = wi.getIGDList(igdType);
        if (list != null)
            for (IGDIntervalZone z : list)
                sb.append(z.getNameString()).append(' ').append(z.getTopSample().getDepth()).append('-')
                        .append(z.getBaseSample().getDepth()).append(';');
        return sb.toString();
    }

    /**
     * The header's key lines set the well: the API value becomes the code, and AREA, BLOCK and
     * WELL NUMBER make up the name; "@@@@" closes the header and the data block.
     */
    static final String BUGWARE_HEAD = "BUGWARE 3.0\nAPI: 177054001\nCOUNTRY: USA\nAREA: Main Pass\nBLOCK: 12\n"
            + "WELL NUMBER: 3\nOPERATOR: Shell\nPALEONTOLOGIST: J Doe\nDATE: 03/15/95\n@@@@\n";

    @Test
    void bugWareFile() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = workspace(db);
        // Each sample starts with "@depth". A taxon line is '-', the name in 32 columns, a
        // 10-column field and a bracketed count. The ")" line gives a depth range and an
        // environment term, and AGE gives an age name.
        Path f = write(dir, "mp12.bug", BUGWARE_HEAD
                + "@1000\n"
                + "-" + pad("Globigerina bulloides", 32) + pad("", 10) + "[12]\n"
                + "-" + pad("Orbulina universa", 32) + pad("RW", 10) + "[3?]\n"
                + "-" + pad("Globorotalia menardii", 32) + pad("", 10) + "no bracket\n"
                + ")  100-200 Outer neritic\n"
                + "AGE: Miocene\n"
                + "@1100\n"
                + "-" + pad("Globigerina bulloides", 32) + pad("F", 10) + "[2]\n"
                + "@1200\n"
                + "-" + pad("Globigerina bulloides", 32) + pad("", 10) + "[1]\n"
                + "AGE: Oligocene\n"
                + "@@@@\n");
        Set<Integer> dt = new HashSet<>();
        new BugWareReader(ws, f.toString(), dt, 'M', 'M', db.getUser(), false, false,
                com.valdetix.model3.event.EventType.TOP, false, false, false);
        WsWell w = wells(ws).get(0);
        // "Main Pass", a space, block 12, a hyphen and well number 3.
        assertEquals("Main Pass 12-3", w.getWellName());
        assertEquals("177054001", w.getWellCode());
        assertEquals("Shell", w.getHeader().getOperator());
        List<Sample> samples = w.getSamples();
        // Three samples, at 1000, 1100 and 1200.
        assertEquals(3, samples.size());
        Smpdtl first = samples.get(0).getSmpdtls().get(0);
        // the line without brackets is skipped; RW marks reworked, [3?] a questionable count of 3
        assertEquals("Globigerina bulloides=12;Orbulina universa=3;", occs(samples.get(0)));
        TaxonOcc orb = first.getOccurUnsorted().stream().filter(o -> o.getTaxon().getSpecies().equals("universa")).findFirst().orElseThrow();
        assertEquals(com.valdetix.model3.well.analysis.Situation.RW, orb.getSituation());
        assertTrue(orb.getQuestionable());
        // The sample's proximal value is the class index of "Outer neritic" in the "BugWare
        // Scheme" environment scheme that the reader built.
        assertEquals("Outer neritic", ws.getEnvScheme("BugWare Scheme").getTerm(first.getProximal()));
        // columns 32-41 go to the comment; with a count the semi-quantitative abundance is dropped
        TaxonOcc withF = samples.get(1).getSmpdtls().get(0).getOccurUnsorted().get(0);
        assertEquals("F", withF.getComment());
        assertEquals("", withF.getSubAbund());
        // AGE lines zone consecutive samples: Miocene 1000-1100, Oligocene 1200
        assertEquals("Miocene 1000.0-1100.0;Oligocene 1200.0-1200.0;", zones(w.getInterp(0), 3));
        // The codes 1, 2 and 10 are among those the reader added to dt.
        assertTrue(dt.containsAll(Set.of(1, 2, 10)));
    }

    @Test
    void bugWareCavedLithologyCommentsAndEvents() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = workspace(db);
        Path f = write(dir, "mp13.bug", BUGWARE_HEAD
                + "@1000\n"
                + "-" + pad("Globigerina bulloides", 32) + pad("CAVE", 10) + "[4]\n"
                + "$Sandstone\n"
                + "$grey\n"
                + "$calcareous\n"
                + "! Top X, Top Y\n"
                + "@@@@\n");
        // This call passes true for the two flags that were false in the previous test.
        new BugWareReader(ws, f.toString(), new HashSet<>(), 'M', 'M', db.getUser(), true, true,
                com.valdetix.model3.event.EventType.TOP, false, false, false);
        WsWell w = wells(ws).get(0);
        TaxonOcc occ = w.getSamples().get(0).getSmpdtls().get(0).getOccurUnsorted().get(0);
        // CAVE marks the taxon caved, like CAVING and CV
        assertEquals(com.valdetix.model3.well.analysis.Situation.CV, occ.getSituation());
        // the lithology lines of a sample build one comment
        List<Biocom> comments = w.getInterp(0).getComments();
        assertEquals(1, comments.size());
        assertEquals("Sandstone grey calcareous", comments.get(0).getText());
        // event names are trimmed after the comma
        List<String> events = new ArrayList<>();
        for (WellEvent we : w.getInterp(0).getEvents())
            events.add(we.getEvent().getName());
        events.sort(null);
        assertEquals(List.of("Top X", "Top Y"), events);
    }

    @Test
    void bugWareTaxonLinesTooShortForAnAbundanceAreSkipped() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = workspace(db);
        // The first taxon line ends inside the 32-column name; the second holds only "RW" in the
        // 10-column field and has no count after it.
        Path f = write(dir, "mp14.bug", BUGWARE_HEAD
                + "@1000\n"
                + "-Globigerina bulloides\n"
                + "-" + pad("Globorotalia menardii", 32) + "RW\n"
                + "-" + pad("Orbulina universa", 32) + pad("", 10) + "[3]\n"
                + "@@@@\n");
        new BugWareReader(ws, f.toString(), new HashSet<>(), 'M', 'M', db.getUser(), false, false,
                com.valdetix.model3.event.EventType.TOP, false, false, false);
        // the lines without an abundance field are passed over, the rest of the sample is read
        assertEquals("Orbulina universa=3;", occs(wells(ws).get(0).getSamples().get(0)));
    }

    @Test
    void bugWareDictionary() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        // The dictionary's category codes resolve against these: as asserted below, 01 gives FOBC
        // and 02 gives FOP.
        for (String c : new String[] {"FOBC", "FOP", "FOBA"}) {
            var cat = new com.valdetix.model3.taxon.Category(c);
            cat.setDiscipline(com.valdetix.model3.Discipline.MICRO);
            cat.setName(c);
            cat.setColour(java.awt.Color.RED);
            db.getCategoryService().addCategory(cat);
        }
        SBdb ws = new SBdb(db);
        // Layout: the name in 32 columns, an alpha code in 12 columns, and a two-digit category
        // code. The short line and the padded "x" line are skipped, and the upper-case name
        // repeats the first taxon.
        Path f = write(dir, "foram.mas", pad("Globigerina bulloides", 32) + pad("GLOBUL", 12) + "02\n"
                + "short line\n"
                + pad("x", 32) + "\n"
                + pad("Cibicides", 32) + pad("CIB", 12) + "01\n"
                + pad("GLOBIGERINA BULLOIDES", 32) + pad("DUP", 12) + "02\n");
        java.util.HashMap<Taxon, Integer> codes = ws.parseBugWareDictionary(f.toFile(), db.getCategoryService());
        // each taxon maps to its zero-based line; skipped lines and duplicates use up their index
        assertEquals(2, codes.size());
        Taxon bul = ws.getTaxon(1), cib = ws.getTaxon(2);
        assertEquals(0, codes.get(bul));
        assertEquals(3, codes.get(cib));
        assertEquals("GLOBUL", bul.getAlphaCode());
        assertEquals("FOP", bul.getCatMnem());
        assertEquals("FOBC", cib.getCatMnem());
        assertEquals("Cibicides", cib.getGenusName());
        // The group is named after the file, foram, and holds the two distinct taxa.
        assertEquals(2, ws.getTxGroup("foram").getSpecSize());
    }

    /**
     * Builds name=count/abundance/situation, with "/marker" when set, per occurrence; sorting the
     * entries makes the check independent of insertion order.
     */
    static String occAbund(Sample s) {
        List<String> l = new ArrayList<>();
        for (Smpdtl d : s.getSmpdtls())
            for (TaxonOcc o : d.getOccurUnsorted()) {
                StringBuilder sb = new StringBuilder();
                sb.append(o.getTaxon().toString(false, false)).append('=').append(o.getTotalCount()).append('/')
                        .append(o.getSubAbund()).append('/').append(o.getSituation().name()).append(o.isMarker() ? "/marker" : "").append(';');
                l.add(sb.toString());
            }
        return String.join("", l.stream().sorted().toList());
    }

    @Test
    void rgFile() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = workspace(db);
        // FS=| sets the separator. Data records are well number|D|depth|class|count|name, with an
        // optional category and Y flag. The 1000 record with the flag becomes a marker; depth 1200
        // is BARREN.
        Path f = write(dir, "a1.rg", "* comment\nFS=|\nWELLNAME=Alpha 1\nWELLNO=A1\nUNITS=M\nTD=2500\n"
                + "AUTHOR=j. smith\nCREATE=20240115.\n$DATATYPE=HEADER\nA1|x\n$DATATYPE=MPAL\n"
                + "A1|D|1000|0|12|Globigerina bulloides|FORAM|Y\n"
                + "A1|D|1000|3|0|Orbulina universa\n"
                + "A1|D|1100|-2|0|Globigerina bulloides\n"
                + "A1|D|1200|0|0|BARREN\n"
                + "$DATATYPE=MCOM\nA1|D|1000|Common @ forams\n");
        Set<Integer> dt = new HashSet<>();
        new RGReader(f.toString(), dt, ws);
        WsWell w = wells(ws).get(0);
        assertEquals("Alpha 1", w.getWellName());
        assertEquals(2500, w.getTD(), 1e-9);
        // The AUTHOR value becomes a workspace user, found under its abbreviation.
        assertNotNull(ws.getUser("JSMIT"));
        List<Sample> samples = w.getSamples();
        assertEquals(3, samples.size());
        // class 3 is the third class (O); -2 is reworked, rare; a count overrides the class
        assertEquals("Globigerina bulloides=12//INSITU/marker;Orbulina universa=0/O/INSITU;", occAbund(samples.get(0)));
        assertEquals("Globigerina bulloides=0/R/RW;", occAbund(samples.get(1)));
        assertEquals(Smpdtl.AnalysisType.BARREN, samples.get(2).getSmpdtls().get(0).getAnalysisType());
        assertEquals("RRI Scheme", ws.getAbundanceSchemeService().getAllAbundanceSchemes().get(0).getName());
        // The '@' in the MCOM text reads back as "RARE".
        assertEquals("Common RARE forams", w.getInterp(0).getComments().get(0).getText());
        assertTrue(dt.containsAll(Set.of(1, 2, 3)));

        // error paths end in a dialog, which fails headless: a record of another well, and zone records
        Path bad = write(dir, "b.rg", "WELLNAME=B\nWELLNO=B1\n$DATATYPE=MPAL\nX9~D~10~0~1~Globigerina bulloides\n");
        assertThrows(java.awt.HeadlessException.class, () -> new RGReader(bad.toString(), new HashSet<>(), workspace(db)));
        // The MZON zone records lead to a dialog, as the comment above says.
        Path zones = write(dir, "z.rg", "WELLNAME=Z\nWELLNO=Z1\n$DATATYPE=MZON\nZ1~D~10~20~ZONE A\n");
        assertThrows(java.awt.HeadlessException.class, () -> new RGReader(zones.toString(), new HashSet<>(), workspace(db)));
    }

    @Test
    void rgCommentTextOnTheFollowingLine() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = workspace(db);
        // the record ends after its ninth separator, so the comment text comes on the next line
        Path f = write(dir, "c.rg", "FS=|\nWELLNAME=Alpha 1\nWELLNO=A1\nUNITS=M\nAUTHOR=jsmith\n"
                + "$DATATYPE=MCOM\nA1|D|1000|x||||||\nCommon forams|\n");
        new RGReader(f.toString(), new HashSet<>(), ws);
        assertEquals("Common forams", wells(ws).get(0).getInterp(0).getComments().get(0).getText());
    }

    @Test
    void geoSciFile() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = workspace(db);
        // "* 2" gives the taxon count, A lines define classes, F lines define taxon codes, W lines
        // start wells with units, D lines give depths and E lines give taxon/class pairs. For
        // 1000, taxon 1 gets class 1 (R) and, through "=", taxon 2 gets class 10 (C). For 1100,
        // taxon 1 gets 99 and taxon 2 gets 0.
        Path f = write(dir, "g.dat", "* 2\nA R 1 Rare\nA C 10 Common\nA ^ 99 Reworked\nA ? 0 Unknown\n"
                + "F 1 x Globigerina bulloides\nF 2 x Orbulina universa\n"
                + "W 1 Alpha 1|x M\nD 1000\nE 1 1 =\n2 10\nD 1000\nD -9999\nD 1100\nE 1 99 2 0\n"
                + "W 2 Beta 1|x F\nW 3 Gamma 1|x M\nD 650\n");
        Set<Integer> dt = new HashSet<>();
        new GeoSciReader(ws, f.toString(), dt, 'M', 'M', db.getUser(), false);
        WsWell w = wells(ws).get(0);
        assertEquals("Alpha 1", w.getWellName());
        // the repeated depth and the missing-sample marker add no sample
        List<Sample> samples = w.getSamples();
        assertEquals(2, samples.size());
        // "=" continues a record on the next line; classes come from the A lines, ^ is reworked, 0 questionable
        assertEquals("Globigerina bulloides=0/R/INSITU;Orbulina universa=0/C/INSITU;", occAbund(samples.get(0)));
        assertEquals("Globigerina bulloides=0//RW;Orbulina universa=0//INSITU;", occAbund(samples.get(1)));
        assertTrue(samples.get(1).getSmpdtls().get(0).getOccurUnsorted().stream()
                .anyMatch(o -> o.getQuestionable() && o.getTaxon().getSpecID() == 2));
        assertEquals("GeoSci Scheme", ws.getAbundanceSchemeService().getAllAbundanceSchemes().get(0).getName());
        // The set holds exactly 1 and 2.
        assertEquals(Set.of(1, 2), dt);
        // a W record in feet does not carry over to the next well, whose record is in metres
        assertEquals(650, wells(ws).get(2).getSamples().get(0).getDepth('M'), 1e-9);

        // a taxon code above the header count, or a file not starting with '*', ends in a dialog
        Path tooMany = write(dir, "t.dat", "* 1\nF 2 x Orbulina universa\n");
        assertThrows(java.awt.HeadlessException.class,
                () -> new GeoSciReader(workspace(db), tooMany.toString(), new HashSet<>(), 'M', 'M', db.getUser(), false));
        Path notGeoSci = write(dir, "n.dat", "W 1 A|x M\n");
        assertThrows(java.awt.HeadlessException.class,
                () -> new GeoSciReader(workspace(db), notGeoSci.toString(), new HashSet<>(), 'M', 'M', db.getUser(), false));
    }

    @Test
    void geoSciRecordsStayWithTheirWellAndSample() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = workspace(db);
        // no abundance scheme lines; a missing-sample marker with its own E line; a second well starting at the first one's last depth
        Path f = write(dir, "g2.dat", "* 2\nF 1 x Globigerina bulloides\nF 2 x Orbulina universa\n"
                + "W 1 Alpha 1|x M\nD 900\nE 1 5\nD -9999\nE 2 5\nD 1000\nE 1 5\nW 2 Beta 1|x M\nD 1000\nE 2 3\n");
        new GeoSciReader(ws, f.toString(), new HashSet<>(), 'M', 'M', db.getUser(), false);
        List<WsWell> w = wells(ws);
        assertEquals(2, w.size());
        List<Sample> alpha = w.get(0).getSamples();
        assertEquals("Globigerina bulloides=0//INSITU; Globigerina bulloides=0//INSITU;", occAbund(alpha.get(0)) + " " + occAbund(alpha.get(1)));
        assertEquals(1, w.get(1).getSamples().size());
        assertEquals("Orbulina universa=0//INSITU;", occAbund(w.get(1).getSamples().get(0)));
    }

    @Test
    void sbugsTextFile() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = workspace(db);
        // Tab-separated well record: name, code and field, then latitude 60.5 N and longitude 3.25
        // E, depth 2500, and units M in the last column.
        String well = String.join("\t", "Alpha 1", "A1", "Shell", "Norway", "Troll", "", "", "", "", "",
                "15-Mar-99", "02-Feb-05", "60.5", "N", "", "", "", "3.25", "E", "", "", "", "2500", "", "", "25", "", "W", "M");
        // The first line is "**" padded to 25 columns, then a lab name. The scheme entries have a
        // 4-column abbreviation and a 25-column name. Each taxon has two lines. The S line gives
        // depth, type and base 1010, and the D line gives detail. T lines hold code, a
        // two-character qualifier, abundance and count. The A line holds preservation, colour and
        // comment.
        Path f = write(dir, "a1.sbg", pad("**", 25) + "Lab X\n*WELL\n" + well + "\n*FSSABND M\nABNSCHME\n"
                + pad("R", 4) + pad("Rare", 25) + "1\n" + pad("C", 4) + pad("Common", 25) + "10\n"
                + "TAXA 2\n1\t\nFORAM\t\tGlobigerina\t\t\t\t\t\tbulloides\n"
                + "2\t\nFORAM\t\tOrbulina\t\t\t\t\t\tuniversa\t\t\t\t\td'Orbigny\t1839\n"
                + "SAMPLES\nS1000\tCU\t\t\t1010\nD N\tJD\tsrc\t0\tnote\t1\nT1\tR \t\t5\t\nT2\t ?\tR\n"
                + "Agood\tXwhite\tnice\n*JUNK\nunknown section\n");
        Set<Integer> dt = new HashSet<>();
        // an unknown '*' section is skipped (it used to loop for ever)
        assertTimeoutPreemptively(java.time.Duration.ofSeconds(20), () -> new SbugsReader(f.toString(), ws, dt, TestDb.ADMIN));
        WsWell w = wells(ws).get(0);
        assertEquals("Alpha 1", w.getWellName());
        assertEquals("A1", w.getWellCode());
        assertEquals("Troll", w.getHeader().getField());
        assertEquals(60.5, w.getHeader().getLat_dec(), 1e-9);
        // two-digit years as SimpleDateFormat reads them: 99 is 1999, 05 is 2005
        assertEquals(LocalDate.of(1999, 3, 15), w.getHeader().getWellHeaderCopy().getSpudDate());
        assertEquals(LocalDate.of(2005, 2, 2), w.getHeader().getWellHeaderCopy().getCompletionDate());
        assertEquals("d'Orbigny 1839", ws.getTaxon(2).getAuthor());
        Sample s = w.getSamples().get(0);
        // The base depth comes from the fifth field of the S line.
        assertEquals(1010, s.getBaseDepth('M'), 1e-9);
        Smpdtl d = s.getSmpdtls().get(0);
        assertEquals("JD", d.getPicker());
        assertEquals("src", d.getSource());
        // T1's "R " qualifier makes it reworked with count 5; T2's " ?" makes it questionable with
        // abundance R.
        assertEquals("Globigerina bulloides=5//RW;Orbulina universa=0/R/INSITU;", occAbund(s));
        TaxonOcc orb = d.getOccurUnsorted().stream().filter(o -> o.getTaxon().getSpecID() == 2).findFirst().orElseThrow();
        assertTrue(orb.getQuestionable());
        // The colour field is "Xwhite" in the file and reads back as "white".
        assertEquals("good|white|nice", orb.getPreservation() + "|" + orb.getColour() + "|" + orb.getComment());
        assertEquals("SbugsReader Micropalaeontology Scheme", ws.getAbundanceSchemeService().getAllAbundanceSchemes().get(0).getName());

        // The same file survives a full store and reopen, header and occurrences alike.
        List<Integer> ids = store(ws, db, dt);
        db.close();
        SBdb again = TestDb.reopen(dir);
        Well stored = again.getWell(ids.get(0));
        assertEquals("Troll", stored.getHeader().getField());
        stored.getAnalyses('M', null, 0);
        assertEquals("Globigerina bulloides=5//RW;Orbulina universa=0/R/INSITU;", occAbund(stored.getSamples().get(0)));
    }

    @Test
    void sisSbugsTextFile() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = workspace(db);
        // This format uses the ABNSSCHME keyword and fixed columns. The taxon code takes 8
        // columns, followed by the name, then the category in 8 columns. S lines have a 7-column
        // depth and a 10-column type. On the "D Y" line the first sample is read as barren.
        Path f = write(dir, "s.sis", pad("**", 25) + "SIS\n*WELL\nBeta 2\tB2\tx\n*OTHER\n*FSSABND M\nABNSSCHME\n"
                + pad("R", 4) + pad("Rare", 25) + "1\nTAXA 1\n" + String.format("%8d", 1) + "Globigerina bulloides\n" + pad("FORAM", 8) + "\n"
                + "SAMPLES\n" + String.format("S%7s %-10s", "1000", "CU") + "\nD Y\n"
                + String.format("S%7s %-10s", "1100", "CU") + "\n"
                + String.format("T%8d%-10s %-6sC", 1, "?", "R") + "\n"
                + "*EOF\n");
        Set<Integer> dt = new HashSet<>();
        new SISSbugsReader(f.toString(), ws, dt, TestDb.ADMIN);
        WsWell w = wells(ws).get(0);
        assertEquals("Beta 2", w.getWellName());
        assertEquals("B2", w.getWellCode());
        List<Sample> samples = w.getSamples();
        assertEquals(Smpdtl.AnalysisType.BARREN, samples.get(0).getSmpdtls().get(0).getAnalysisType());
        // abundance columns 20-25, 'C' at 26 is caved; the scheme entry's abbreviation is columns 0-3
        assertEquals("Globigerina bulloides=0/R/CV;", occAbund(samples.get(1)));
        var entry = ws.getAbundanceSchemeService().getAllAbundanceSchemes().get(0).getEntries().get(0);
        // The entry's abbreviation and name are read back separately.
        assertEquals("R", entry.abr());
        assertEquals("Rare", entry.entryName());

        // a genuine StrataBugs file (ABNSCHME) is refused in a dialog
        Path real = write(dir, "r.sis", pad("**", 25) + "X\n*FSSABND M\nABNSCHME\n");
        assertThrows(java.awt.HeadlessException.class, () -> new SISSbugsReader(real.toString(), workspace(db), new HashSet<>(), "ADM"));
    }

    @Test
    void sisSbugsOccurrenceDetailLine() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = workspace(db);
        // The A line follows its T line, here with count 5 and no qualifier.
        Path f = write(dir, "d.sis", pad("**", 25) + "SIS\n*WELL\nBeta 2\tB2\tx\n*FSSABND M\nTAXA 1\n"
                + String.format("%8d", 1) + "Globigerina bulloides\n" + pad("FORAM", 8) + "\n"
                + "SAMPLES\n" + String.format("S%7s %-10s", "1000", "CU") + "\n"
                + String.format("T%8d%-10s %-6s", 1, "", "5") + "\nAgood\twhite\tnice\n*EOF\n");
        new SISSbugsReader(f.toString(), ws, new HashSet<>(), TestDb.ADMIN);
        // preservation, colour and comment are the tab-separated fields after the 'A'
        TaxonOcc o = wells(ws).get(0).getSamples().get(0).getSmpdtls().get(0).getOccurUnsorted().get(0);
        assertEquals("good|white|nice", o.getPreservation() + "|" + o.getColour() + "|" + o.getComment());
    }

    @Test
    void sbugsTextFilesWithABlankLineAfterTheSamples() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = workspace(db);
        // SIS: a taxon line with no detail line before it, then the blank line that ends the samples
        Path f = write(dir, "b.sis", pad("**", 25) + "SIS\n*WELL\nBeta 2\tB2\tx\n*FSSABND M\nTAXA 1\n"
                + String.format("%8d", 1) + "Globigerina bulloides\n" + pad("FORAM", 8) + "\n"
                + "SAMPLES\n" + String.format("S%7s %-10s", "1000", "CU") + "\n"
                + String.format("T%8d%-10s %-6s", 1, "", "5") + "\n\n*EOF\n");
        Set<Integer> dt = new HashSet<>();
        new SISSbugsReader(f.toString(), ws, dt, TestDb.ADMIN);
        assertEquals("Globigerina bulloides=5//INSITU;", occAbund(wells(ws).get(0).getSamples().get(0)));
        // did2dtype converts the discipline 'M' into the code the reader adds to dt.
        assertTrue(dt.contains(SBdb.did2dtype('M')), dt.toString());

        // StrataBugs: the note after the fixed value, as the last field of the detail line
        SBdb ws2 = workspace(db);
        // The D line ends after the note, with no fifth field; the T line has a blank qualifier
        // and count 5.
        Path g = write(dir, "b.sbg", pad("**", 25) + "Lab X\n*FSSABND M\nTAXA 1\n1\t\nFORAM\t\tGlobigerina\t\t\t\t\t\tbulloides\n"
                + "SAMPLES\nS1000\tCU\t\t\t1010\nD N\tJD\tsrc\t0\tnote\nT1\t  \t\t5\t\n\n*JUNK\n");
        new SbugsReader(g.toString(), ws2, new HashSet<>(), TestDb.ADMIN);
        Smpdtl d = wells(ws2).get(0).getSamples().get(0).getSmpdtls().get(0);
        assertEquals("note", d.getNotes());
        assertEquals("Globigerina bulloides=5//INSITU;", occAbund(wells(ws2).get(0).getSamples().get(0)));
    }

    @Test
    void sbugsTextFileKeepsTheAbundanceBeforeABlankCount() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = workspace(db);
        // The T line gives abundance R and leaves the count column empty; the R is kept and the
        // count reads 0.
        Path f = write(dir, "c.sbg", pad("**", 25) + "Lab X\n*FSSABND M\nABNSCHME\n" + pad("R", 4) + pad("Rare", 25) + "1\n"
                + "TAXA 1\n1\t\nFORAM\t\tGlobigerina\t\t\t\t\t\tbulloides\n"
                + "SAMPLES\nS1000\tCU\t\t\t1010\nD N\tJD\tsrc\t0\tnote\nT1\t  \tR\t\t\n");
        new SbugsReader(f.toString(), ws, new HashSet<>(), TestDb.ADMIN);
        assertEquals("Globigerina bulloides=0/R/INSITU;", occAbund(wells(ws).get(0).getSamples().get(0)));
    }

    @Test
    void sbugsTextFilesWithASchemeForOneDisciplineOnly() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        // micro has an abundance scheme, paly has none; both analyse the same sample
        SBdb ws = workspace(db);
        // The M section has a scheme and the P section has none; both name sample depth 1000,
        // which then holds two analyses.
        Path f = write(dir, "m.sis", pad("**", 25) + "SIS\n*WELL\nBeta 2\tB2\tx\n*FSSABND M\nABNSSCHME\n"
                + pad("R", 4) + pad("Rare", 25) + "1\nTAXA 0\nSAMPLES\n" + String.format("S%7s %-10s", "1000", "CU") + "\nD N\n"
                + "*FSSABND P\nSAMPLES\n" + String.format("S%7s %-10s", "1000", "CU") + "\nD N\n*EOF\n");
        new SISSbugsReader(f.toString(), ws, new HashSet<>(), TestDb.ADMIN);
        assertEquals(2, wells(ws).get(0).getSamples().get(0).getSmpdtls().size());

        SBdb ws2 = workspace(db);
        Path g = write(dir, "m.sbg", pad("**", 25) + "Lab X\n*FSSABND M\nABNSCHME\n" + pad("R", 4) + pad("Rare", 25) + "1\n"
                + "TAXA 0\nSAMPLES\nS1000\tCU\t\t\t1010\nD N\tJD\tsrc\t0\tnote\n"
                + "*FSSABND P\nSAMPLES\nS1000\tCU\t\t\t1010\nD N\tJD\tsrc\t0\tnote\n");
        new SbugsReader(g.toString(), ws2, new HashSet<>(), TestDb.ADMIN);
        assertEquals(2, wells(ws2).get(0).getSamples().get(0).getSmpdtls().size());
    }

    @Test
    void sbugsXmlThroughSax() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        SBdb ws = workspace(db);
        Path f = write(dir, "w.xml", "<Sbugs>\n<Well>\n <WellCode>A1</WellCode>\n <Country>Norway</Country>\n"
                + " <Field>Troll</Field>\n <Units>M</Units>\n <TerminalDepth>2500</TerminalDepth>\n</Well>\n"
                + "<Well><WellCode>B2</WellCode><Country>UK</Country></Well>\n</Sbugs>\n");
        // The list starts with 99 and is found empty after the parse.
        List<Integer> dt = new ArrayList<>(List.of(99));
        SbugsSAXhandler handler = new SbugsSAXhandler(ws, dt);
        javax.xml.parsers.SAXParserFactory.newInstance().newSAXParser().parse(SbugsSAXhandler.convertToFileURL(f.toString()), handler);
        // only well headers load: each Well element is a workspace well with its header fields
        List<WsWell> wells = wells(ws);
        assertEquals(2, wells.size());
        assertEquals("A1", wells.get(0).getWellCode());
        assertEquals("Troll", wells.get(0).getHeader().getField());
        assertEquals(2500, wells.get(0).getTD(), 1e-9);
        assertEquals("UK", wells.get(1).getHeader().getCountry());
        assertEquals(List.of(), dt);

        // samples are not built, but the end tags of their Occurrence, Analyses and Lithology end no
        // parse: the well fields after the sample and the next well are read
        SBdb ws2 = workspace(db);
        Path g = write(dir, "s.xml", "<Sbugs><Well><WellCode>C3</WellCode><Sample><Depth>100</Depth>"
                + "<Analyses><Discipline>M</Discipline><Occurrence><SpeciesID>1</SpeciesID></Occurrence></Analyses>"
                + "<Lithology><Code>1</Code></Lithology></Sample><Field>Troll</Field></Well><Well><WellCode>D4</WellCode></Well></Sbugs>");
        javax.xml.parsers.SAXParserFactory.newInstance().newSAXParser()
                .parse(SbugsSAXhandler.convertToFileURL(g.toString()), new SbugsSAXhandler(ws2, new ArrayList<>()));
        assertEquals(List.of("C3", "D4"), wells(ws2).stream().map(Well::getWellCode).toList());
        assertEquals("Troll", wells(ws2).get(0).getHeader().getField());
    }
}
