package model3;

import com.valdetix.model3.image.ImageRecord;
import com.valdetix.model3.image.TaxonImageSet;
import com.valdetix.model3.scheme.StratigraphicUnitService;
import com.valdetix.model3.taxon.CategoryService;
import com.valdetix.model3.user.UserService;
import com.valdetix.model3.user.Userdef;
import com.valdetix.model3.well.analysis.hdr.AbundanceScheme;
import com.valdetix.model3.well.analysis.hdr.AbundanceSchemeImpl;
import com.valdetix.model3.well.analysis.hdr.AbundanceSchemeService;
import com.valdetix.model3.well.analysis.hdr.AbundanceSchemeServiceImpl;
import com.valdetix.model3.ws.SBdm;
import com.valdetix.model3.ws.reader.XmlReader;
import com.valdetix.util.process.AbstractMultiStageProcess;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observer;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.zip.ZipFile;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;

/**
 * Data manager for SB data (in SBdm interface).
 */
public class SBdb extends SBObservable implements SBdm, Observer, ConnectionProvider, UserService, StratigraphicUnitService {
    private static final Logger LOGGER;

    private final TaxaMap taxa;

    private final EventDictionary events;

    private final WellManager wells;

    private HashMap<String, LogDef> logDef;

    private TreeMap<Integer, TxGroupSet> sets = null;

    private HashMap<Integer, TxGroup> txGroups = null;

    private SynSch synSch;

    private TreeMap<Integer, Userdef> users = null;

    private HashMap<Integer, EnvScheme> envSchemes = null;

    private HashMap<Integer, CompositeStandard> compositeStandards = null;

    private AbundanceSchemeService abundanceSchemeService;

    public void parseXMLDocument(Document xmlDocument, Set<Integer> dataTypes, ZipFile zip, String fileName, int projID,
            List<SBException> exceptions) throws SBException, SQLException, ParseException, FileNotFoundException, IOException {
        Iterator it;
        // Parse user list
        it = xmlDocument.getDescendants(new ElementFilter("UserList"));
        if (it.hasNext()) {
            // Ensures the users map is loaded before entries are added; a user from the XML
            // replaces any existing user with the same ID.
            getUsers();
            Element userList = (Element) it.next();
            Iterator uit = userList.getChildren().iterator();
            while (uit.hasNext()) {
                Element xmlUser = (Element) uit.next();
                Userdef us = new Userdef(this, xmlUser);
                users.put(us.getUsrID(), us);
            }
        }
        // Only the first UserList is read; the iterator was advanced once, so a second match here
        // means the document holds more than one list and the whole parse is rejected.
        if (it.hasNext()) throw new SBException("Error - XML document contains more than one user list");
        
        it = xmlDocument.getDescendants(new ElementFilter("StratigraphicScheme"));
        while (it.hasNext()) addIGDScheme(new IGDScheme(this, (Element) it.next(), exceptions));

        it = xmlDocument.getDescendants(new ElementFilter("EnvironmentScheme"));
        while (it.hasNext()) try {
            addEnvScheme(new EnvScheme(this, (Element) it.next()));
        } catch (SBPermissionException e) {
            throw new SBException("PermissionException from addEnvScheme: " + e.getMessage(), e);
        }

        it = xmlDocument.getDescendants(new ElementFilter("AgeCurve"));
        while (it.hasNext()) try {
            addAgeCurve(AgeCurve.parseXML(this, (Element) it.next()));
        } catch (SBPermissionException e) {
            throw new SBException("PermissionException from addAgeCurve: " + e.getMessage(), e);
        }

        it = xmlDocument.getDescendants(new ElementFilter("AbundanceScheme"));
        while (it.hasNext()) {
            AbundanceScheme abundanceScheme = XmlReader.parseAbundanceScheme((Element) it.next());
            getAbundanceSchemeService().addAbundanceScheme(abundanceScheme);
        }
        
        // Taxa are read in a pass of their own before genera and groups, because parseTxGroup
        // looks up each listed species ID in taxa and throws if it was not parsed first.
        it = xmlDocument.getDescendants(new ElementFilter("TaxonList"));
        while (it.hasNext()) { // sould be only one ...
            Element txList = (Element) it.next();
            Iterator uit = txList.getContent(new ElementFilter("Taxon")).iterator();
            while (uit.hasNext()) {
                Element xmlTx = (Element) uit.next();
                taxa.parseTaxon(xmlTx, zip);
            }
        }
        
        // A second pass over the same TaxonList elements, this time for Genus children, so every
        // genus exists before the taxon groups refer to them.
        it = xmlDocument.getDescendants(new ElementFilter("TaxonList"));
        while (it.hasNext()) { // sould be only one ...
            Element txList = (Element) it.next();
            Iterator uit = txList.getContent(new ElementFilter("Genus")).iterator();
            while (uit.hasNext()) {
                Element el = (Element) uit.next();
                taxa.parseGenus(el, zip);
            }
        }
        // Parse independent taxon groups
        it = xmlDocument.getDescendants(new ElementFilter("TaxonGroup"));
        while (it.hasNext()) {
            Element xmlGs = (Element) it.next();
            TxGroup group = parseTxGroup(xmlGs, zip);
            getTxGroups();
            txGroups.put(group.getID(), group);
        }
        // parse sets and collect id's for groups
        it = xmlDocument.getDescendants(new ElementFilter("GroupSet"));
        while (it.hasNext()) {
            Element xmlGs = (Element) it.next();
            TxGroupSet set = parseTxGroupSet(xmlGs, zip);
            getTxGroupSets();
            sets.put(set.getID(), set);
        }
        it = xmlDocument.getDescendants(new ElementFilter("SynonymScheme"));
        while (it.hasNext()) {
            Element xmlSS = (Element) it.next();

            SynonymScheme synScheme = parseSynonymScheme(xmlSS, zip);
            // The synonym container is created lazily on the first scheme found; later schemes
            // with the same ID replace earlier ones.
            if (synSch == null) synSch = new SynSch(this);
            synSch.put(synScheme.getSchID(), synScheme);
        }
        it = xmlDocument.getDescendants(new ElementFilter("Event"));
        while (it.hasNext()) {
            Element element = (Element) it.next();
            events.parseEvent(element);
        }
        // Composite standards without a name are dropped, and only a named one marks data type 16
        // as present.
        it = xmlDocument.getDescendants(new ElementFilter("CompositeStandard"));
        while (it.hasNext()) {
            getCompositeStandards(true);
            Element element = (Element) it.next();
            CompositeStandard std = new CompositeStandard(this, element);
            if (std.getName() != null) {
                compositeStandards.put(std.getStdID(), std);
                // data type key for composite standards
                if (!dataTypes.contains(16)) dataTypes.add(16);
            }
        }
        it = xmlDocument.getDescendants(new ElementFilter("WirelineLogHeader"));
        while (it.hasNext()) {
            Element element = (Element) it.next();
            // WirelineLogHeader elements directly under the StrataBugs root are log definitions
            // keyed by abbreviation; those elsewhere belong to wells and are skipped here.
            if ("StrataBugs".equals(element.getParentElement().getName())) {
                // logs under StrataBugs are defs not headers
                getLogDefs();
                LogDef d = LogDef.parseXML(this, element);
                logDef.put(d.getAbr(), d);
            }
        }
        // Wells are parsed last so that every scheme, taxon, event and log definition they may
        // refer to is already loaded.
        it = xmlDocument.getDescendants(new ElementFilter("Well"));
        while (it.hasNext()) try {
            Element well = (Element) it.next();
            wells.parseWell(well, dataTypes, zip, fileName);
        } catch (SBPermissionException sp) {
            throw new SBException(sp.getMessage(), sp);
        }
    }

    /**
     * Builds a group and attaches its taxa and genera, accepting two layouts: a nested TaxonList
     * with ID child elements, or Taxon/Genus children carrying ID attributes.
     */
    private TxGroup parseTxGroup(Element xml, ZipFile zip) throws SBException, ParseException, SQLException {
        TxGroup group = TxGroup.parseTxGroup(xml, this);
        Element taxonList = xml.getChild("TaxonList");
        LinkedList<Taxon> grpTaxa = new LinkedList<Taxon>();
        if (taxonList != null) {
            for (Iterator it = taxonList.getContent(new ElementFilter("Taxon")).iterator(); it.hasNext();) {
                Element el = (Element) it.next();
                String strgID = el.getChildTextNormalize("SpeciesID");
                if (strgID == null) throw new SBException("ID null in XML - invalid");
                int specID = Integer.parseInt(strgID);
                Taxon taxon = taxa.getTaxon(specID);

                // In the TaxonList layout an unknown species ID is fatal, unlike the attribute
                // layout below, where a missing genus is only logged.
                if (taxon == null) throw new SBException("Unparsed taxon in group " + group.getName() + " ("
                        + el.getChildTextNormalize("Species") + ")");
                grpTaxa.add(taxon);
            }
        } else {
            for (Object o : xml.getChildren("Taxon")) {
                int specID = Integer.parseInt(((Element) o).getAttributeValue("SpeciesID"));
                // The assert only runs with assertions enabled; otherwise an unknown species ID
                // adds null to the group.
                assert getTaxon(specID) != null;
                grpTaxa.add(getTaxon(specID));
            }
        }
        try {
            group.addTaxa(grpTaxa);
        } catch (SBPermissionException sp) {
            throw new SBException(sp.getMessage(), sp);
        }
        LinkedList<Genus> genera = new LinkedList<Genus>();
        if (taxonList != null) {
            for (Element el : ((List<Element>) taxonList.getContent(new ElementFilter("Genus")))) {
                String strgID = el.getChildTextNormalize("GenusID");
                if (strgID == null) throw new SBException("ID null in XML - invalid");
                int genID = Integer.parseInt(strgID);
                Genus genus = taxa.getGenus(genID);

                if (genus == null) throw new SBException("Unparsed genus in group " + group.getName() + " ("
                        + el.getChildTextNormalize("Genus") + ")");
                genera.add(genus);
            }
        } else {
            for (Object o : xml.getChildren("Genus")) {
                int genID = Integer.parseInt(((Element) o).getAttributeValue("GenusID"));
                Genus genus = getGenus(genID);
                // Unknown genus IDs are skipped with a warning rather than failing the whole
                // group.
                if (genus != null) genera.add(genus);
                else LOGGER.warning("Missing genus with id: " + genID + " for group " + group.getName()
                        + " - probable malformed XML file");
            }
        }
        try {
            group.addGenera(genera);
        } catch (SBPermissionException sp) {
            throw new SBException(sp.getMessage(), sp);
        }
        return group;
    }

    /**
     * Reads a group set; the group count passed to the constructor starts at 0, and a missing or
     * unreadable audit leaves audit null without failing the parse.
     */
    private TxGroupSet parseTxGroupSet(Element xml, ZipFile zip) throws SBException, ParseException, SQLException {
        // parse name
        String name = xml.getChildText("SetName");
        // parse id
        String strgID = xml.getChildTextNormalize("SetID");
        if (strgID == null) throw new SBException("ID null in XML - invalid");
        int grpSetID = Integer.parseInt(strgID);
        Audit audit = null;
        Element ela = xml.getChild("Audit");
        if (ela != null) {
            try {
                audit = new Audit(this, ela);
            } catch (SBException sbe) {
                System.out.println("Message from Audit in TxGroupSet (ignored): " + sbe.getMessage());
            }
        } else {
            System.out.println("Warning: no audit info for TxGroupSet: " + this);
        }
        String descr = xml.getChildTextNormalize("Description");
        String ordered;
        boolean isOrdered = false;
        if ((ordered = xml.getChildTextNormalize("Ordered")) != null) {
            isOrdered = Boolean.parseBoolean(ordered);
        }
        TxGroupSet set = new TxGroupSet(this, grpSetID, name, 0, descr, audit, isOrdered);
        // parse group references - this assumes group is defined prior to set
        if (txGroups == null) txGroups = new HashMap<Integer, TxGroup>();
        for (Iterator it = xml.getContent(new ElementFilter("TaxonGroup")).iterator(); it.hasNext();) {
            Element el = (Element) it.next();
            TxGroup group = parseTxGroup(el, zip);
            txGroups.put(group.getID(), group);
            set.addGroupID(group.getID());
        }
        for (Iterator it = xml.getContent(new ElementFilter("Group")).iterator(); it.hasNext();) {
            Element el = (Element) it.next();
            int id = Integer.parseInt(el.getAttributeValue("GroupID"));
            // This check only runs with assertions enabled, so a dangling group ID is otherwise
            // kept in the set.
            assert txGroups.get(id) != null;
            set.addGroupID(id);
        }
        return set;
    }

    private SynonymScheme parseSynonymScheme(Element xml, ZipFile zip) throws SBException, ParseException, SQLException {
        // parse name
        String name = xml.getChildText("SchemeName");
        // parse id
        String strgID = xml.getChildTextNormalize("SchemeID");
        if (strgID == null) throw new SBException("ID null in XML - invalid");
        int schemeID = Integer.parseInt(strgID);
        SynonymScheme scheme = new SynonymScheme(this, schemeID, name);
        // parse synonym pairs
        for (Iterator it = xml.getContent(new ElementFilter("Entry")).iterator(); it.hasNext();) {
            Element el = (Element) it.next();
            strgID = el.getChildTextNormalize("SpeciesID");
            if (strgID == null) throw new SBException("ID null in XML - invalid");
            int specID = Integer.parseInt(strgID);
            strgID = el.getChildTextNormalize("PrefID");
            if (strgID == null) throw new SBException("ID null in XML - invalid");
            int prefID = Integer.parseInt(strgID);
            scheme.addSyn(specID, prefID);
        }
        return scheme;
    }

    /**
     * Only allowed on an empty, unconnected workspace, since species IDs are numbered from 1 with
     * no check against existing taxa.
     */
    public void parseTaxonList(File textFile) throws IOException, SQLException, SBException, SBPermissionException {
        if (isConnected() || taxa.getSize() > 0) throw new IllegalStateException("Illegal use of taxon list parse in database");
        BufferedReader in = new BufferedReader(new FileReader(textFile));
        String buff = in.readLine();
        int specID = 1;
        while (buff != null) {
            Taxon taxon = taxa.parse(buff, specID, false, null);
            if (taxon != null) {
                // The ID only advances when a line yields a taxon, so IDs stay contiguous even
                // when blank or unparseable lines are skipped.
                specID++;
            }
            buff = in.readLine();
        }
        // The group is named after the file without its extension; a file name with no '.' makes
        // lastIndexOf return -1 and substring throw.
        TxGroup grp = new TxGroup(this, textFile.getName().substring(0, textFile.getName().lastIndexOf('.')), "NEW",
                nextTxGroupID(), 0, null);
        grp.addTaxa(taxa.getTaxa());
        putTxGroup(grp);
    }

    /**
     * Reads fixed-width lines: columns 0-31 hold the name, 32-43 the alpha code, 44-45 the
     * category code. Returns each taxon mapped to its zero-based line index.
     */
    public HashMap<Taxon, Integer> parseBugWareDictionary(File textFile, CategoryService categoryService) throws IOException, SQLException, SBException, SBPermissionException {
        if (isConnected() || taxa.getSize() > 0) throw new IllegalStateException("Illegal use of taxon list parse in database");
        BufferedReader in = new BufferedReader(new FileReader(textFile));
        String buff;
        int specID = 1;
        int dictID = 0;
        HashMap<Taxon, Integer> numericCodes = new HashMap<>();
        HashSet<String> taxonNames = new HashSet<>();

        while ((buff = in.readLine()) != null) {
            // dictID counts every line, skipped ones included, so the returned code is the line
            // position in the file; for example a taxon on the third line gets 2.
            if (buff.length() < 32) {
                dictID++;
                continue;
            }
            String taxonStrg = buff.substring(0, 32).trim();
            // Empty names, "x" placeholders and case-insensitive duplicates are skipped but still
            // use up a line index.
            if (taxonStrg.length() <= 0 || taxonStrg.equalsIgnoreCase("x") || taxonNames.contains(taxonStrg.toLowerCase())) {
                dictID++;
                continue;
            }
            // A single-word name gets " ." added so it parses as a genus followed by an empty
            // species part.
            if (taxonStrg.split(" ").length == 1) {
                taxonStrg = taxonStrg + " .";
            }
            com.valdetix.model3.taxon.Category category = null;
            String categoryCode;
            // The category is read only when the line reaches column 45, so that both characters
            // of substring(44, 46) exist.
            if (buff.length() > 45) {
                categoryCode = buff.substring(44, 46);
                switch (categoryCode) {
                    case "01" -> category = categoryService.findCategory("FOBC").orElse(null);
                    case "02" -> category = categoryService.findCategory("FOP").orElse(null);
                    case "03" -> category = categoryService.findCategory("FOBA").orElse(null);
                    default -> { }
                }
            }
            
            if (category != null && taxa.getCategory(category.getMnemonic()) == null) {
                taxa.addCategory(category);
            }
            
            Taxon taxon = taxa.parse(taxonStrg, specID, false, category);
            if (taxon != null) {
                specID++;
                if (buff.length() > 32) {
                    String taxonCode = buff.substring(32, 44).trim();
                    taxon.setAlphaCode(taxonCode);
                }
            } else {
                System.out.println("Can't parse: " + buff);
            }
            // If parsing failed, taxon is null here and the line index is stored under a null key.
            numericCodes.put(taxon, dictID);
            taxonNames.add(taxonStrg.toLowerCase());
            dictID++;
        }
        in.close();
        TxGroup grp = new TxGroup(this, textFile.getName().substring(0, textFile.getName().lastIndexOf('.')), null, nextTxGroupID(), 0, Color.BLACK);
        grp.addTaxa(taxa.getTaxa());
        putTxGroup(grp);
        return numericCodes;
    }

    private int nextTxGroupID() {
        if (isConnected()) throw new IllegalStateException("Attempt to get workspace TxGroup ID in connected database");
        if (txGroups == null) txGroups = new HashMap<Integer, TxGroup>();
        int maxID = 1;
        // Returns one more than the highest existing ID, or 1 when there are none; for keys {1, 4}
        // it returns 5.
        for (Integer i : txGroups.keySet()) if (i.intValue() >= maxID) maxID = i.intValue() + 1;
        return maxID;
    }

    /**
     * Lists each distinct genus referenced by any workspace group; txGroups must already be set up
     * or this throws a NullPointerException.
     */
    public Collection<Genus> getIndependentGenera() {
        assert !isConnected();
        try {
            HashSet<Integer> genIDs = new HashSet<Integer>();
            for (Iterator it = txGroups.values().iterator(); it.hasNext();)
                genIDs.addAll(((TxGroup) it.next()).getGenIDs());
            List<Genus> list = new ArrayList<Genus>();
            for (Integer genID : genIDs) {
                list.add(taxa.getGenus(genID));
            }
            return list;
        } catch (SQLException sql) {
            throw new IllegalStateException("Attempt to load genera in workspace", sql);
        }
    }

    /**
     * Copies an event into the workspace only when it is not already there, copying its taxon
     * first so the workspace event refers to the workspace taxon.
     */
    public SBEvent fillEvent(SBdb db, SBEvent dbEvent) throws SQLException, SBException {
        if (isConnected()) throw new IllegalStateException("Attempt to fill SBEvent into connected workspace");
        SBEvent wsEvent = getSBEvent(dbEvent.getEvID());
        if (wsEvent == null) {
            Taxon wsTaxon = null;
            if (dbEvent.getTaxon() != null) wsTaxon = fillTaxon(db, dbEvent.getTaxon());
            wsEvent = events.copyToWorkspace(dbEvent, db, wsTaxon);
        }
        return wsEvent;
    }

    public IGDScheme fillIGDScheme(SBdb db, int schID) throws SQLException, SBException {
        if (isConnected()) throw new IllegalStateException("Attempt to fill SBEvent into connected workspace");
        IGDScheme scheme = getIGDScheme(schID);
        if (scheme == null) {
            IGDScheme dbScheme = db.getIGDScheme(schID);
            scheme = IGDScheme.copyToWorkspace(this, dbScheme);
            addIGDScheme(scheme);
        }
        return scheme;
    }

    public Taxon fillTaxon(SBdb db, Taxon dbTaxon) throws SQLException, SBException {
        return fillTaxon(db, dbTaxon, 0, false);
    }

    public Taxon fillTaxon(SBdb db, Taxon dbTaxon, int synSchID) throws SQLException, SBException {
        return fillTaxon(db, dbTaxon, synSchID, false);
    }

    /**
     * Copy specified Taxon from db to workspace.
     * 
     * @param db SBdb data source.
     * @param dbTaxon Taxon to be filled
     * @param synSchID synonym scheme id overriding dbTaxon if provided.
     * @param copyTypeImageSet flag to copy type image set.
     * @return workspace taxon if taxon successfully filled.
     * @throws SQLException
     * @throws SBException
     */
    private Taxon fillTaxon(SBdb db, Taxon dbTaxon, int synSchID, boolean copyTypeImageSet) throws SQLException, SBException {
        if (isConnected()) throw new IllegalStateException("Attempt to fill taxon into connected workspace");
        // When a synonym scheme is given, the preferred taxon is copied in place of the one
        // passed; if there is no preferred term, the original is used.
        if (synSchID > 0) {
            Optional<com.valdetix.model3.taxon.Taxon> preferredTerm =
                    db.getSynonymService().getPreferredTerm(synSchID, dbTaxon.getSpecID(), db.getTaxonService());
            if (preferredTerm.isPresent())
                dbTaxon = db.getTaxon(preferredTerm.get().getSpecID());
        }

        // An existing workspace taxon with the same species ID is reused, so repeated fills do not
        // create duplicates.
        Taxon wsTaxon = getTaxon(dbTaxon.getSpecID());
        if (wsTaxon == null)
            wsTaxon = taxa.copyToWorkspace(dbTaxon, db);

        if (copyTypeImageSet) {
            int typeImageSetID = db.getTaxonImageService().getTypeImageSetID(dbTaxon.getSpecID());
            // The type image set is copied only when the source has one (ID > 0) and the workspace
            // taxon has no type image yet.
            if (typeImageSetID > 0 && !getTaxonImageService().hasTypeImage(wsTaxon.getSpecID())) {
                List<ImageRecord> imageRecords = db.getImageRecordService().getImageRecords(typeImageSetID);
                getImageRecordService().storeImageSet(typeImageSetID, imageRecords, db.getImageLoader());
                getTaxonImageService().addTaxonImageSet(wsTaxon.getSpecID(),
                        new TaxonImageSet(typeImageSetID, wsTaxon.getSpecID(), true));
            }
        }
        return wsTaxon;
    }

    private Genus fillGenus(SBdb db, Genus dbGenus) throws SQLException, SBException {
        if (isConnected()) throw new IllegalStateException("Attempt to fill taxon into connected workspace");
        Genus wsGenus = getGenus(dbGenus.getGenID());
        if (wsGenus == null) wsGenus = taxa.copyToWorkspace(dbGenus, db);
        return wsGenus;
    }

    public AbstractMultiStageProcess.ProcessResult fillTaxonFromWorkspace(SBdb ws, com.valdetix.model3.taxon.Taxon wsTaxon, com.valdetix.model3.taxon.Category category) {
        if (!isConnected()) throw new IllegalStateException("Attempt to fill taxon to unconnected database");
        return taxa.copyToDataBase(wsTaxon, ws, category);
    }

    public Genus fillGenusFromWorkspace(SBdb ws, Genus wsGenus) throws SQLException, SBException, SBPermissionException {
        if (!isConnected()) throw new IllegalStateException("Attempt to fill genus to unconnected database");
        return taxa.copyToDataBase(wsGenus, ws);
    }

    public Category fillCategory(SBdb db, com.valdetix.model3.taxon.Category dbCat) throws SQLException {
        if (isConnected()) throw new IllegalStateException("Attempt to fill Category to connected database");
        return taxa.fillCategory(dbCat, db);
    }

    void fillAbundanceScheme(SBdb SB, int abnSchID) {
        // Does nothing when the workspace already holds this scheme ID; otherwise the source
        // scheme must exist, or orElseThrow raises NoSuchElementException.
        if (abundanceSchemeService.findAbundanceScheme(abnSchID).isEmpty()) {
            AbundanceSchemeImpl copyOfDbScheme =
                    SB.getAbundanceSchemeService()
                            .findAbundanceScheme(abnSchID)
                            .map(sch -> new AbundanceSchemeImpl(sch)).orElseThrow();
            abundanceSchemeService.addAbundanceScheme(copyOfDbScheme);
            // The link back to the source scheme ID is recorded only when the service is the
            // concrete implementation.
            if (abundanceSchemeService instanceof AbundanceSchemeServiceImpl wsImpl){
                wsImpl.setLink(abnSchID, copyOfDbScheme);  
            }     
        }
    }

    /**
     * Copy env scheme envSchID from data source SB to this if necessary.
     * 
     * @param SB data source.
     * @param envSchID scheme ID.
     * @throws SQLException database error.
     * @throws SBException
     */
    void fillEnvScheme(SBdb SB, int envSchID) throws SQLException, SBException {
        // envSchemes must already be set up here, or the put throws a NullPointerException.
        if (getEnvScheme(envSchID) == null) {
            EnvScheme envScheme = EnvScheme.createCopy(SB.getEnvScheme(envSchID), this);
            envSchemes.put(envScheme.getID(), envScheme);
        }
    }
}
