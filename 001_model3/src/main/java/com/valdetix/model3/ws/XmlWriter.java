/*
 * Writes an XML export of taxonomy data, and the images attached to it, to a caller-supplied
 * writer. Most writers build nested sections in memory as plain string lines: getSectionLines
 * wraps child lines in a tag and indents them one level deeper, and writeLines prints the result
 * with a base indent. Images are saved as temporary JPEG files; the XML records only each file's
 * name, and the File objects are added to the caller's list. writeXMLHeader emits the declaration,
 * the opening root tag and a Prologue section, so it has to run before the other writers.
 */
package com.valdetix.model3.ws;

import com.valdetix.model3.image.ImageLoader;
import com.valdetix.model3.image.ImageRecord;
import com.valdetix.model3.image.ImageRecordService;
import com.valdetix.model3.image.ImageUtils;
import com.valdetix.model3.image.TaxonImageService;
import com.valdetix.model3.taxon.Genus;
import com.valdetix.model3.taxon.SynonymService;
import com.valdetix.model3.taxon.Taxon;
import com.valdetix.model3.taxon.TaxonService;
import com.valdetix.model3.well.analysis.hdr.AbundanceScheme;
import com.valdetix.util.DateUtils;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

import util.SB;

/**
 * Util class for writing a StrataBugs XML file (using the SB taxonomy)
 */
public class XmlWriter {
    /**
     * Used only to warn when an image cannot be loaded or has no size.
     */
    private static Logger LOGGER = Logger.getLogger(XmlWriter.class.getName());

    /**
     * Number of spaces for each nesting level; INDENT is one such level and is added by
     * getSectionLines to every child line.
     */
    public static final int INDENT_SIZE = 3;
    private static final String INDENT = " ".repeat(INDENT_SIZE);

    /**
     * Turns a nesting level into spaces, for example level 2 gives 6 spaces.
     */
    public static String getIndentString(int level) {
        return StringUtils.repeat(' ', level * INDENT_SIZE);
    }

    /**
     * Streams Image elements straight to out rather than building lines. With writeSetWrapper set,
     * the ImageSet tag is opened only when the first record arrives, so an empty set writes
     * nothing at all. A record whose image fails to load still gets an Image element, but it has
     * no child lines.
     */
    public static void writeImageSetXML(BufferedWriter out, String ind, List<File> files, boolean writeSetWrapper, int imageSetID, ImageRecordService ims, ImageLoader imageLoader) throws IOException {
        boolean imageWritten = false;
        String ind2 = SB.getXMLIndent(ind.length() + INDENT_SIZE);
        String ind3 = SB.getXMLIndent(ind2.length() + INDENT_SIZE);

        List<ImageRecord> imageRecords = ims.getImageRecords(imageSetID);
        for (ImageRecord imageRecord : imageRecords) {
            // The flag makes sure the wrapper is opened only once, however many records there are.
            if (writeSetWrapper && !imageWritten) {
                out.write(ind + "<ImageSet>\r\n");
                imageWritten = true;
            }
            out.write(ind2 + "<Image>\r\n");
            List<String> imageLines = new ArrayList<>();
            File file = writeImage(imageRecord, imageLoader, imageLines);
            XmlWriter.writeLines(out, ind3, imageLines);
            if (file != null) {
                files.add(file);
            }
            out.write(ind2 + "</Image>\r\n");
        }
        // The wrapper is closed only if it was opened, so the tags always pair up.
        if (writeSetWrapper && imageWritten) {
            out.write(ind + "</ImageSet>\r\n");
        }
    }

    /**
     * Loads the record's image and saves it as a JPEG in a new temporary file named from the image
     * ID. If the image is null or has zero width or height, it logs a warning, adds no lines and
     * returns null. Otherwise it fills imageLines with ImageID, File and an escaped Caption (only
     * when the caption is not blank) and returns the file.
     */
    private static File writeImage(ImageRecord imageRecord, ImageLoader imageLoader, List<String> imageLines) throws IOException {
        File tempFile = File.createTempFile("SBImage" + imageRecord.imageID() + "-", ".jpg");
        System.out.println("Writing image to file: " + tempFile.getAbsolutePath());
        Image img = imageLoader.getImage(imageRecord);
        BufferedImage bi = ImageUtils.convertImageToBufferedImage(img);
        if (img == null || img.getWidth(null) <= 0 || img.getHeight(null) <= 0) {
            LOGGER.warning("Failed to load/write image: ImageID=" + imageRecord.imageID());
            return null;
        }
        // ImageID is added before the JPEG is written; if ImageIO.write throws, the IOException
        // goes to the caller.
        imageLines.add(xmlLine("ImageID", String.valueOf(imageRecord.imageID())));
        ImageIO.write(bi, "jpg", tempFile);
        // Only the file's name is recorded, not its directory.
        imageLines.add(xmlLine("File", tempFile.getName()));
        if (!StringUtils.isBlank(imageRecord.caption())) {
            imageLines.add(xmlLine("Caption", xmlString(imageRecord.caption())));
        }
        return tempFile;
    }

    /**
     * Writes the XML declaration and opens the root element with its schema attributes, then a
     * Prologue section indented one level.
     */
    public static void writeXMLHeader(BufferedWriter out, LicenseCustomer licence) throws IOException {
        out.write("<?xml version = '1.0' encoding ='UTF-8' ?>\n");
        // Walks up to the file system root of the working directory; the result is not used
        String dir = System.getProperty("user.dir");
        File root = new File(dir);
        while (root.getParentFile() != null) {
            root = root.getParentFile();
        }
        out.write("<StrataBugs xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n");
        out.write("xsi:noNamespaceSchemaLocation=\"https://docs.example/sbugs/v3.0/docs/SBugsML3-0.xsd\">\n");
        // Company and location are escaped; the date is the current local time formatted with
        // DateUtils.DB_DATE_FORMAT.
        writeLines(out, INDENT, getSectionLines("Prologue", null,
                List.of(xmlLine("Organisation", xmlString(licence.getCompany())),
                        xmlLine("Location", xmlString(licence.getLocation())),
                        xmlLine("Date", DateUtils.DB_DATE_FORMAT.format(LocalDateTime.now())),
                        xmlLine("Software","StrataBugs v3.0"))));
    }

    /**
     * Builds the whole TaxonList in memory, with all taxa first and then all genera, and writes it
     * in one pass at indentLevel. A taxon gets an ImageSet only when its type image set ID is
     * positive and the set has at least one record. Every saved image file is added to files.
     */
    public static void writeTaxonList(BufferedWriter out, int indentLevel, List<Taxon> taxa, List<Genus> genera, TaxonImageService taxonImageService, ImageRecordService imageRecordService, ImageLoader imageLoader, List<File> files) throws IOException {
        List<String> taxonListContent = new ArrayList<>();
        // First, write any taxa (with any images)
        for (Taxon taxon : taxa) {
            List<String> taxonContent = XmlWriter.getTaxonLines(taxon);
            int typeImageSetID = taxonImageService.getTypeImageSetID(taxon.getSpecID());
            if (typeImageSetID > 0) {
                List<ImageRecord> imageRecords = imageRecordService.getImageRecords(typeImageSetID);
                List<String> imageSetLines = new ArrayList<>();
                for (ImageRecord imageRecord : imageRecords) {
                    List<String> imageLines = new ArrayList<>();
                    File file = writeImage(imageRecord, imageLoader, imageLines);
                    if (file != null) {
                        files.add(file);
                    }
                    // A failed image still adds an empty Image section, so ImageSet is present
                    // whenever the set has records, even if every image failed.
                    imageSetLines.addAll(getSectionLines("Image", null, imageLines));
                }
                if (!imageSetLines.isEmpty()) {
                    taxonContent.addAll(getSectionLines("ImageSet", null, imageSetLines));
                }
            }
            // The Species attribute is the taxon's toString, escaped by sectionHeader.
            taxonListContent.addAll(getSectionLines("Taxon", sectionHeader("Species", taxon.toString()), taxonContent));
        }
        // Append any genera
        for (Genus genus : genera) {
            List<String> genusContent = XmlWriter.getGenusLines(genus);
            taxonListContent.addAll(getSectionLines("Genus", sectionHeader("Genus", genus.toString()), genusContent));
        }
        // Then add the wrapper and write
        List<String> taxonListLines = getSectionLines("TaxonList", null, taxonListContent);
        String indent = getIndentString(indentLevel);
        writeLines(out, indent, taxonListLines);
    }

    /**
     * Starts from the genus lines and appends species fields in a fixed element order: SQ1 before
     * Species, SQ2 and SQ3 after it, and SQ4 after SubSpecies. SpeciesID appears only when it is
     * positive. Qualifier values come from toString and are not escaped, while free text goes
     * through xmlString.
     */
    public static List<String> getTaxonLines(Taxon taxon) {
        List<String> lines = getGenusLines(taxon.getGenus());
        if (taxon.getSpecID() > 0) {
            lines.add(xmlLine("SpeciesID", "" + taxon.getSpecID()));
        }
        if (taxon.getQ1().hasQuals()) {
            lines.add(xmlLine("SQ1", taxon.getQ1().toString()));
        }
        lines.add(xmlLine("Species", xmlString(taxon.getSpecies())));
        if (taxon.getQ2().hasQuals()) {
            lines.add(xmlLine("SQ2", taxon.getQ2().toString()));
        }
        if (taxon.getQ3().hasQuals()) {
            lines.add(xmlLine("SQ3", taxon.getQ3().toString()));
        }
        if (!StringUtils.isBlank(taxon.getSubSpecies())) {
            lines.add(xmlLine("SubSpecies", xmlString(taxon.getSubSpecies())));
        }
        if (taxon.getQ4().hasQuals()) {
            lines.add(xmlLine("SQ4", taxon.getQ4().toString()));
        }
        if (!StringUtils.isBlank(taxon.getAuthor())) {
            lines.add(xmlLine("Author", xmlString(taxon.getAuthor())));
        }
        if (!StringUtils.isBlank(taxon.getAlphaCode())) {
            lines.add(xmlLine("Alphacode", xmlString(taxon.getAlphaCode())));
        }
        if (!StringUtils.isBlank(taxon.getReference())) {
            lines.add(xmlLine("Reference", xmlString(taxon.getReference())));
        }
        if (!StringUtils.isBlank(taxon.getNotes())) {
            lines.add(xmlLine("Notes", xmlString(taxon.getNotes())));
        }
        if (!StringUtils.isBlank(taxon.getUrl())) {
            lines.add(xmlLine("URL", xmlString(taxon.getUrl())));
        }
        return lines;
    }

    /**
     * Returns a new mutable list, which getTaxonLines then extends. Category and GenusID are
     * always written. SubGenus is skipped only when the string is empty, so a value made only of
     * spaces is still written.
     */
    public static List<String> getGenusLines(Genus genus) {
        List<String> lines = new ArrayList<>();
        lines.add(xmlLine("Category", genus.getCategory().getMnemonic()));
        lines.add(xmlLine("GenusID", String.valueOf(genus.getGenID())));
        if (genus.getQ1().hasQuals()) {
            lines.add(xmlLine("GQ1", genus.getQ1().toString()));
        }
        lines.add(xmlLine("Genus", xmlString(genus.getGenusName())));
        if (genus.getQ2().hasQuals()) {
            lines.add(xmlLine("GQ2", genus.getQ2().toString()));
        }
        if (genus.getQ3().hasQuals()) {
            lines.add(xmlLine("GQ3", genus.getQ3().toString()));
        }
        if (!genus.getSubGenus().isEmpty()) {
            lines.add(xmlLine("SubGenus", xmlString(genus.getSubGenus())));
        }
        if (genus.getQ4().hasQuals()) {
            lines.add(xmlLine("GQ4", genus.getQ4().toString()));
        }
        return lines;
    }

    /**
     * Writes one SynonymScheme section for each scheme ID, each as soon as it is built. In each
     * map entry the key is the species ID and the value is the preferred species ID. If either ID
     * has no taxon, orElseThrow throws NoSuchElementException, and schemes already written stay in
     * out.
     */
    public static void writeSynonymy(BufferedWriter out, int indentLevel, SynonymService synonymService, TaxonService taxonService) throws IOException {
        // Write all synonyms - multiple "schemes", separate into "blocks"
        for (Integer synSchID : synonymService.getAllSchemeIDs()) {
            List<String> schemeLines = new ArrayList<>();
            schemeLines.add(xmlLine("SchemeID", String.valueOf(synSchID)));
            schemeLines.add(xmlLine("SchemeName", xmlString(synonymService.getSchemeName(synSchID))));
            Map<Integer, Integer> schemeEntries = synonymService.getSchemeEntries(synSchID);
            for (Map.Entry<Integer, Integer> entry : schemeEntries.entrySet()) {
                List<String> entryLines = new ArrayList<>();
                entryLines.add(xmlLine("SpeciesID", String.valueOf(entry.getKey())));
                entryLines.add(xmlLine("Pref", xmlString(taxonService.findTaxon(entry.getValue()).orElseThrow().toString(false))));
                entryLines.add(xmlLine("PrefID", String.valueOf(entry.getValue())));
                // The Entry section's Species attribute names the synonym (the key), while Pref
                // names the preferred taxon (the value).
                String entrySectionHeader = sectionHeader("Species", taxonService.findTaxon(entry.getKey()).orElseThrow().toString(false));
                schemeLines.addAll(getSectionLines("Entry", entrySectionHeader, entryLines));
            }
            // Write the SynonymScheme
            XmlWriter.writeLines(out, XmlWriter.getIndentString(indentLevel), XmlWriter.getSectionLines("SynonymScheme",
                    XmlWriter.sectionHeader("Name", synonymService.getSchemeName(synSchID)),
                    schemeLines));
        }
    }

    /**
     * Writes one AbundanceScheme section with its ID and name, then a Category section for each
     * entry holding its name, abbreviation, lower bound and output value. Numbers are written with
     * String.valueOf and are not escaped.
     */
    public static void writeAbundanceScheme(BufferedWriter out, int indentLevel, AbundanceScheme abundanceScheme) throws IOException {
        List<String> schemeLines = new ArrayList<>();
        schemeLines.add(xmlLine("SchemeID", String.valueOf(abundanceScheme.getAbnSchID())));
        schemeLines.add(xmlLine("SchemeName", xmlString(abundanceScheme.getName())));
        for (AbundanceScheme.AbundanceSchemeEntry entry : abundanceScheme.getEntries()) {
            List<String> entryLines = new ArrayList<>();
            entryLines.add(xmlLine("Name", xmlString(entry.entryName())));
            entryLines.add(xmlLine("Entry", xmlString(entry.abr())));
            entryLines.add(xmlLine("LowBound", String.valueOf(entry.lowBound())));
            entryLines.add(xmlLine("OutputValue", String.valueOf(entry.outputVal())));
            schemeLines.addAll(getSectionLines("Category", null, entryLines));
        }
        // Add the wrapper and write
        XmlWriter.writeLines(out, XmlWriter.getIndentString(indentLevel), XmlWriter.getSectionLines("AbundanceScheme",
            XmlWriter.sectionHeader("Name", abundanceScheme.getName()),
                schemeLines));
    }

    /**
     * Returns a new list: the opening tag (with the header as attributes when it is not null),
     * each content line indented one level, then the closing tag. For example, ("Image", null,
     * ["<File>a.jpg</File>"]) gives "<Image>", "   <File>a.jpg</File>", "</Image>". Empty content
     * still gives the two tags.
     */
    private static List<String> getSectionLines(String sectionTag, String sectionHeader, List<String> content) {
        List<String> lines = new ArrayList<>();
        lines.add("<" + sectionTag + (sectionHeader != null ? (" " + sectionHeader) : "") + ">");
        for (String line : content) {
            lines.add(INDENT + line);
        }
        lines.add("</" + sectionTag + ">");
        return lines;
    }

    /**
     * Does no escaping; callers pass free text through xmlString first.
     */
    private static String xmlLine(String tag, String content) {
        return "<" + tag + ">" + content + "</" + tag + ">";
    }

    /**
     * Builds one attribute, escaping the value, so ("Name", "A&B") gives Name="A&amp;B", and
     * double quotes in the value become &quot;.
     */
    private static String sectionHeader(String name, String value) {
        return name + "=\"" + xmlString(value) + "\"";
    }

    /**
     * Uses XML 1.0 escaping, which also drops characters that XML 1.0 does not allow.
     */
    private static String xmlString(String s) {
        return StringEscapeUtils.escapeXml10(s);
    }

    /**
     * Adds the same indent to every line and ends each with newLine(), the platform line
     * separator, unlike the "\r\n" that writeImageSetXML writes directly.
     */
    public static void writeLines(BufferedWriter out, String indent, List<String> content) throws IOException {
        for (String line : content) {
            out.write(indent + line);
            out.newLine();
        }
    }
}
