/*
 * Builds a Workspace eagerly in the constructor from a JDOM document, filling its user, taxon,
 * genus, image, group and synonym services. parseXMLDocument runs its passes in a fixed order
 * because parseTxGroup resolves taxa and genera by ID through the workspace services and throws
 * when a listed taxon is not yet there. While taxa are parsed, two display strings per species are
 * cached for getParsedTaxonInfo. Malformed input surfaces as IllegalStateException, or as
 * NumberFormatException for non-numeric or absent attribute IDs, and leaves the workspace partly
 * filled. parseAbundanceScheme is static and stands apart from this state.
 */
package com.valdetix.model3.ws.reader;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.image.ImageRecord;
import com.valdetix.model3.image.TaxonImageSet;
import com.valdetix.model3.image.ZipFileImageLoader;
import com.valdetix.model3.taxon.Category;
import com.valdetix.model3.taxon.Genus;
import com.valdetix.model3.taxon.Qualifier;
import com.valdetix.model3.taxon.SynonymScheme;
import com.valdetix.model3.taxon.Taxon;
import com.valdetix.model3.user.User;
import com.valdetix.model3.well.analysis.hdr.AbundanceScheme;
import com.valdetix.model3.well.analysis.hdr.AbundanceSchemeImpl;
import com.valdetix.model3.ws.Workspace;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import model3.TxGroup;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;

import util.SBException;

public class XmlReader implements ParsedWorkspace {
    private static final Logger LOGGER = Logger.getLogger(XmlReader.class.getName());
    private final Workspace workspace;
    /**
     * Filled only by parseTaxon and keyed by species ID; a later Taxon element with the same
     * SpeciesID replaces the earlier entry.
     */
    private Map<Integer, ParsedTaxonInfo> parsedTaxonInfo = new HashMap<>();

    @Override
    public Workspace getWorkspace() {
        return workspace;
    }

    /**
     * Parsing happens here, so a reader either comes back fully loaded or the constructor has
     * thrown.
     */
    public XmlReader(Document xmlDocument, ZipFile zipFile) {
        workspace = new Workspace();
        // The loader is installed before parsing because parseTaxon hands
        // workspace.getImageLoader() to storeImageSet as each image set is met.
        if (zipFile != null) {
            workspace.setImageLoader(new ZipFileImageLoader(zipFile.getName()));
        }
        parseXMLDocument(xmlDocument);
    }

    private void parseXMLDocument(Document xmlDocument) {
        ZipFile zip = null;

        // getDescendants walks the whole tree, so the UserList may sit at any depth; every child
        // element of it is parsed as a user, whatever that element is named.
        Iterator<Element> it = xmlDocument.getDescendants(new ElementFilter("UserList"));
        if (it.hasNext()) {
            Element userList = it.next();
            for (var uit = userList.getChildren().iterator(); uit.hasNext(); ) {
                User user = parseUser(uit.next());
                workspace.getUserService().addUser(user);
            }
        }
        // A second UserList is rejected only after the first list's users have already been added
        // to the user service.
        if (it.hasNext()) {
            throw new IllegalStateException("Error - XML document contains more than one user list");
        }

        // Process the taxa of every TaxonList outside a TaxonGroup first, then the genera, then the groups
        for (it = xmlDocument.getDescendants(new ElementFilter("TaxonList")); it.hasNext(); ) {
            Element txList = it.next();
            Element txListParent = txList.getParentElement();
            // TaxonLists directly under a TaxonGroup are skipped, so a taxon named only inside a
            // group is never created and parseTxGroup will throw for it; getContent below takes
            // only direct Taxon children.
            if (txListParent != null && "TaxonGroup".equals(txListParent.getName())) {
                continue;
            }
            for (var uit = txList.getContent(new ElementFilter("Taxon")).iterator();
                 uit.hasNext(); ) {
                parseTaxon(uit.next(), zip);
            }
        }

        //
        // Search for genus.  If genus already exists in the workspace, do nothing. Otherwise, create genus.
        //
        for (it = xmlDocument.getDescendants(new ElementFilter("TaxonList")); it.hasNext(); ) {
            // Unlike the taxon pass, this one also visits TaxonLists inside groups, so genera
            // listed only in a group exist before parseTxGroup looks them up.
            Element txList = it.next();
            for (var uit = txList.getContent(new ElementFilter("Genus")).iterator(); uit.hasNext(); ) {
                parseGenus(uit.next());
            }
        }

        // Groups come after both passes above because they only look up existing taxa and genera
        // and never create them.
        for (it = xmlDocument.getDescendants(new ElementFilter("TaxonGroup")); it.hasNext(); ) {
            Element xmlGs = it.next();
            parseTxGroup(xmlGs);
        }

        // Synonyms:
        //
        for (it = xmlDocument.getDescendants(new ElementFilter("SynonymScheme"));
             it.hasNext(); ) {
            // Schemes are parsed last; their entries store species IDs without checking that those
            // taxa exist.
            parseSynonymScheme(it.next());
        }
    }

    /**
     * An empty Optional means the child element is absent. A present but empty or space-padded
     * element still yields text, which Integer.parseInt rejects with NumberFormatException because
     * this text is not trimmed.
     */
    private static Optional<String> findString(Element el, String cname) {
        return Optional.ofNullable(el.getChildText(cname));
    }

    /**
     * UserID is mandatory. DisciplineID is applied only when it is non-empty after normalizing, so
     * a blank element leaves the discipline as the User constructor set it.
     */
    private static User parseUser(Element xml) {

        int userID = findString(xml, "UserID")
                .map(Integer::parseInt)
                .orElseThrow(
                        () -> new IllegalStateException("UserID null in XML - invalid")
                );
        User user = new User(userID);
        user.setName(xml.getChildText("UserName"));
        user.setAbr(xml.getChildTextNormalize("Abbreviation"));
        String discipline = xml.getChildTextNormalize("DisciplineID");
        if (discipline != null && discipline.length() > 0) {
            user.setDiscipline(Discipline.getDisc(discipline));
        }
        return user;
    }

    /*
    * <Taxon>
			<SpeciesID>410</SpeciesID>
			<GenusID>338</GenusID>
			<Species>vulgaris empeta groenl.</Species>
			<Alphacode>EMPVG</Alphacode>
			<Year>1981</Year>
			<Category>*FOR</Category><GQ1>cf.</GQ1>
			<GQ2>abc</GQ2>
			<GQ3>aaaa</GQ3>
			<GQ4>vvv</GQ4>
			<Genus>Emphi1</Genus>
			<SQ1>s1</SQ1>
			<SQ2>s2</SQ2>
			<SQ3>s3</SQ3>
			<SQ4>s4</SQ4>
			<SubGenus>sub1</SubGenus>
			<SubSpecies>nid</SubSpecies>
			<Notes>Note</Notes>
			<HasNotes>true</HasNotes>
</Taxon>
    * */
    private void parseTaxon(Element xml, ZipFile zip) {
        // Each Taxon element builds its own Genus object here rather than looking one up in the
        // genus service, so its genus fields come from this element alone.
        int genID = findString(xml, "GenusID")
                .map(Integer::parseInt)
                .orElseThrow(
                        () -> new IllegalStateException("GenusID null in XML - invalid")
                );
        int specID = findString(xml, "SpeciesID")
                .map(Integer::parseInt)
                .orElseThrow(
                        () -> new IllegalStateException("SpeciesID null in XML - invalid")
                );
        // A missing Category yields a Category with an empty mnemonic rather than an error.
        String cat_mnem = findString(xml, "Category")
                .orElse("");
        Category category = new Category(cat_mnem);
        Genus genus = new Genus(genID);
        Taxon taxon = new Taxon(specID);
        genus.setCategory(category);
        taxon.setGenus(genus);
        taxon.setSpecies(xml.getChildText("Species"));
        genus.setGenusName(xml.getChildText("Genus"));
        // Genus qualifiers fill slots 0 to 3 and species qualifiers fill slots 4 to 7, each
        // Qualifier carrying the same index as its slot.
        findString(xml, "GQ1")
                .ifPresent(s -> genus.setQualifier(0, new Qualifier(0, s)));
        findString(xml, "GQ2")
                .ifPresent(s -> genus.setQualifier(1, new Qualifier(1, s)));
        findString(xml, "GQ3")
                .ifPresent(s -> genus.setQualifier(2, new Qualifier(2, s)));
        findString(xml, "GQ4")
                .ifPresent(s -> genus.setQualifier(3, new Qualifier(3, s)));
        findString(xml, "SubGenus")
                .ifPresent(s -> genus.setSubGenus(s));
        findString(xml, "SQ1")
                .ifPresent(s -> taxon.setQualifier(4, new Qualifier(4, s)));
        findString(xml, "SQ2")
                .ifPresent(s -> taxon.setQualifier(5, new Qualifier(5, s)));
        findString(xml, "SQ3")
                .ifPresent(s -> taxon.setQualifier(6, new Qualifier(6, s)));
        findString(xml, "SQ4")
                .ifPresent(s -> taxon.setQualifier(7, new Qualifier(7, s)));
        findString(xml, "SubSpecies")
                .ifPresent(s -> taxon.setSubSpecies(s));
        findString(xml, "Alphacode")
                .ifPresent(s -> taxon.setAlphaCode(s));
        findString(xml, "Author")
                .ifPresent(s -> taxon.setAuthor(s));
        findString(xml, "Notes")
                .ifPresent(s -> taxon.setNotes(s));
        findString(xml, "Reference")
                .ifPresent(s -> taxon.setReference(s));
        findString(xml, "URL")
                .ifPresent(s -> taxon.setUrl(s));


        // Year is folded into the author text: Author "Smith" with Year "1981" gives author "Smith
        // 1981", and with an empty author the result is just "1981".
        String yearString = xml.getChildTextNormalize("Year");
        if (yearString != null) {
            if (!taxon.getAuthor().isEmpty()) {
                yearString = taxon.getAuthor() + " " + yearString;
            }
            taxon.setAuthor(yearString);
        }
        workspace.getTaxonService().addTaxon(taxon);

        // Both strings are taken after the author merge above and differ only in the first
        // toString flag.
        String donorString = taxon.toString(true, false);
        String noAuthorDonorString = taxon.toString(false, false);
        parsedTaxonInfo.put(taxon.getSpecID(),
                new ParsedTaxonInfo(taxon.getSpecID(),
                        donorString,
                        noAuthorDonorString
                )
        );

        // ImageSet elements are found at any depth below the Taxon, and Image elements at any
        // depth below each set; a set with no images is still stored, with an empty list.
        Iterator<Element> imageSetElementIterator = xml.getDescendants(new ElementFilter("ImageSet"));
        while (imageSetElementIterator.hasNext()) {
            Element xmlImageSet = imageSetElementIterator.next();

            Iterator<Element> imageIterator = xmlImageSet.getDescendants(new ElementFilter("Image"));
            List<ImageRecord> imageRecords = new ArrayList<>();
            while (imageIterator.hasNext()) {
                Element imageElement = imageIterator.next();

                // ImageID is mandatory, while File and Caption may be absent and pass through as
                // null.
                String idString = imageElement.getChildTextNormalize("ImageID");
                if (idString == null) {
                    throw new IllegalStateException("ID null in XML - invalid");
                }
                int imageID = Integer.parseInt(idString);
                String fileName = imageElement.getChildTextNormalize("File");
                String caption = imageElement.getChildTextNormalize("Caption");

                ImageRecord imageRecord = new ImageRecord(imageID, caption, fileName);
                imageRecords.add(imageRecord);
            }
            // The ID returned by storeImageSet is what links the stored set to this species in the
            // taxon image service.
            int imageSetID = workspace.getImageRecordService().storeImageSet(0, imageRecords, workspace.getImageLoader());
            workspace.getTaxonImageService().addTaxonImageSet(specID, new TaxonImageSet(imageSetID, specID, true));
        }
    }

    @Override
    public Optional<ParsedTaxonInfo> getParsedTaxonInfo(int specID) {
        // Empty for any species not read from a Taxon element in the taxon pass, including IDs
        // that only groups or synonym entries refer to.
        return Optional.ofNullable(this.parsedTaxonInfo.get(specID));
    }

    private void parseGenus(Element xml) {
        int genID = findString(xml, "GenusID")
                .map(Integer::parseInt)
                .orElseThrow(
                        () -> new IllegalStateException("ID null in XML - invalid")
                );
        // If the genus service already returns this ID, for example from an earlier Genus element,
        // this element is ignored whatever its fields say.
        Optional<Genus> genusOptional = workspace.getGenusService().findGenus(genID);
        if (genusOptional.isPresent()) {
            return;
        }
        // Genus does not exist - create it
        String cat_mnem = findString(xml, "Category")
                .orElse("");
        Category category = new Category(cat_mnem);

        Genus genus = new Genus(genID);
        genus.setCategory(category);
        genus.setGenusName(xml.getChildText("Genus"));
        findString(xml, "GQ1")
                .ifPresent(s -> genus.setQualifier(0, new Qualifier(0, s)));
        findString(xml, "GQ2")
                .ifPresent(s -> genus.setQualifier(1, new Qualifier(1, s)));
        findString(xml, "GQ3")
                .ifPresent(s -> genus.setQualifier(2, new Qualifier(2, s)));
        findString(xml, "GQ4")
                .ifPresent(s -> genus.setQualifier(3, new Qualifier(3, s)));
        findString(xml, "SubGenus")
                .ifPresent(s -> genus.setSubGenus(s));

        workspace.getGenusService().addGenus(genus);
    }

    private TxGroup parseTxGroup(Element xml) {
        TxGroup group;
        try {
            // Checked exceptions from TxGroup.parseTxGroup are rethrown unchecked, which stops the
            // whole parse.
            group = TxGroup.parseTxGroup(xml, workspace);
        } catch (SQLException | SBException | ParseException e) {
            throw new IllegalStateException(e);
        }

        // Only the first TaxonList child is read, and whether it is present selects the layout
        // used for both taxa and genera below.
        Element taxonList = xml.getChild("TaxonList");
        LinkedList<Taxon> grpTaxa = new LinkedList<>();

        // Taxa are listed either inside a TaxonList or as Taxon children carrying a SpeciesID attribute
        if (taxonList != null) {
            // In this layout SpeciesID is a child element; a missing one throws, and an ID not
            // already in the taxon service throws with the group and species names.
            Iterator it = taxonList.getContent(new ElementFilter("Taxon")).iterator();
            while (it.hasNext()) {
                Element el = (Element) it.next();
                String strgID = el.getChildTextNormalize("SpeciesID");
                if (strgID == null) {
                    throw new IllegalStateException("ID null in XML - invalid");
                }
                int specID = Integer.parseInt(strgID);
                Taxon species = workspace.getTaxonService().findTaxon(specID)
                        .orElseThrow(
                                () -> new IllegalStateException("Unparsed taxon in group " + group.getName() +
                                        " (" + el.getChildTextNormalize("Species") + ")")
                        );
                grpTaxa.add(species);
            }
        } else {
            // In this layout SpeciesID is an attribute; if it is absent, Integer.parseInt receives
            // null and throws NumberFormatException.
            for (var element : xml.getChildren("Taxon")) {
                int specID  = Integer.parseInt(element.getAttributeValue("SpeciesID"));
                Taxon species = workspace.getTaxonService().findTaxon(specID)
                        .orElseThrow(
                                () -> new IllegalStateException("Unparsed taxon in group " + group.getName() +
                                        " (" + element.getChildTextNormalize("Species") + ")")
                        );
                grpTaxa.add(species);
            }
        }
        // Collecting into a set collapses a taxon listed twice in the group into one spec ID.
        group.addTaxaBySpecID(grpTaxa.stream().map(Taxon::getSpecID).collect(Collectors.toSet()));

        LinkedList<Genus> genera = new LinkedList<>();
        // Genus references are strict in the TaxonList layout, which throws on an unknown ID, but
        // lenient in the attribute layout, which only logs a warning and goes on.
        if (taxonList != null) {
            for (Element el : taxonList.getContent(new ElementFilter("Genus"))) {
                String strgID = el.getChildTextNormalize("GenusID");
                if (strgID == null) {
                    throw new IllegalStateException("GenusID null in XML - invalid");
                }

                int genID = Integer.parseInt(strgID);
                Genus genus = workspace.getGenusService().findGenus(genID)
                        .orElseThrow(
                                () ->
                                        new IllegalStateException("Unparsed genus in group " + group.getName() +
                                                " (" + el.getChildTextNormalize("Genus") + ")")

                        );
                genera.add(genus);
            }
        } else {
            for (Object o : xml.getChildren("Genus")) {
                int genID = Integer.parseInt(((Element) o).getAttributeValue("GenusID"));
                workspace.getGenusService().findGenus(genID)
                        .ifPresentOrElse(
                                g -> genera.add(g),
                                () -> LOGGER.warning("Missing genus with id: " + genID + " for group " + group.getName() +
                                        " - probable malformed XML file")
                        );
            }
        }
        return group;
    }

    private void parseSynonymScheme(Element xml) {

        String name = xml.getChildText("SchemeName");
        String strgID = xml.getChildTextNormalize("SchemeID");
        if (strgID == null) {
            throw new IllegalStateException("ID null in XML - invalid");
        }

        int schemeID = Integer.parseInt(strgID);
        SynonymScheme scheme = new SynonymScheme(schemeID, name);
        // The scheme is registered before its entries, so a bad entry aborts with the scheme and
        // the earlier entries already in the workspace.
        workspace.addSynonymScheme(scheme);
        //
        // Add entries.
        //
        for (var it = xml.getContent(new ElementFilter("Entry")).iterator(); it.hasNext(); ) {
            // Each Entry maps a species ID to its preferred ID under this scheme, and both IDs are
            // required.
            Element el = it.next();
            strgID = el.getChildTextNormalize("SpeciesID");
            if (strgID == null) {
                throw new IllegalStateException("ID null in XML - invalid");
            }
            int specID = Integer.parseInt(strgID);

            strgID = el.getChildTextNormalize("PrefID");
            if (strgID == null) {
                throw new IllegalStateException("ID null in XML - invalid");
            }

            int prefID = Integer.parseInt(strgID);
            workspace.getSynonymService().addSynonym(scheme.getSchID(), specID, prefID);
        }
    }

    /**
     * Static and independent of any workspace: builds an abundance scheme from SchemeID,
     * SchemeName and the element's direct Category children.
     */
    public static AbundanceScheme parseAbundanceScheme(Element xml) {
        String strgID = xml.getChildTextNormalize("SchemeID");
        if (strgID == null) {
            throw new IllegalStateException("ID null in abundance scheme XML - invalid");
        }

        int ID = Integer.parseInt(strgID);
        AbundanceSchemeImpl abundanceScheme = new AbundanceSchemeImpl(ID);
        abundanceScheme.setName(xml.getChildText("SchemeName"));

        for (var it = xml.getContent(new ElementFilter("Category")).iterator(); it.hasNext(); ) {
            Element el = it.next();
            String entryName = el.getChildText("Name");
            String abr = el.getChildTextNormalize("Entry");
            // LowBound and OutputValue are required, since Integer.parseInt throws
            // NumberFormatException on null, while Name and Entry may be null.
            int lowBound = Integer.parseInt(el.getChildTextNormalize("LowBound"));
            int outputValue = Integer.parseInt(el.getChildTextNormalize("OutputValue"));
            abundanceScheme.addEntry(new AbundanceScheme.AbundanceSchemeEntry(entryName, abr, lowBound, outputValue));
        }
        return abundanceScheme;
    }
}
