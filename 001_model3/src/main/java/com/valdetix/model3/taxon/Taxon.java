package com.valdetix.model3.taxon;

import com.valdetix.model3.audit.Audit;
import com.valdetix.model3.audit.AuditImpl;

import java.text.AttributedString;
import java.time.Instant;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import model3.SBdb;

/**
 * A species (with optional subspecies) of a genus. Qualifier positions 0-3 are those of the
 * genus, 4-7 are before/after the species and before/after the subspecies. Names, author and
 * alpha code are never null.
 */
public class Taxon implements Comparable<Taxon> {

    private final int specID;
    private Genus genus;
    private String species = "";
    private String subSpecies = "";
    /**
     * Species qualifiers for positions 4-7, held at index pos - 4. Constructors, setQualifier and
     * copyFields never leave an entry null.
     */
    private final Qualifier[] qualifiers = new Qualifier[4];
    private String author = "";
    private String alphaCode = "";
    private String notes;
    private String reference;
    private String url;
    private Audit audit;

    public Taxon() {
        this(0);
    }

    public Taxon(int specID) {
        this(specID, new AuditImpl());
    }

    public Taxon(int specID, AuditImpl audit) {
        this.specID = specID;
        this.audit = audit;
        for (int i = 0; i < qualifiers.length; i++) {
            // Each Qualifier carries its own position, so index i holds position i + 4.
            qualifiers[i] = new Qualifier(i + 4);
        }
    }

    /**
     * @return a copy sharing the genus of the taxon
     */
    public static Taxon copy(Taxon taxon) {
        // The copy keeps the same specID. Its new audit is replaced by copyFields when the source
        // has one.
        Taxon copy = new Taxon(taxon.specID);
        copyFields(copy, taxon);
        return copy;
    }

    /**
     * Copies every field but the ID, including the audit. The genus is shared.
     */
    public static void copyFields(Taxon target, Taxon source) {
        copyFields(target, source, true);
    }

    /**
     * Copies every field but the ID. The genus is shared, qualifiers are copied.
     *
     * @param copyAudit also copy the audit; false keeps the audit of the target
     */
    public static void copyFields(Taxon target, Taxon source, boolean copyAudit) {
        // The genus is shared by reference, so changes to it show in both taxa.
        target.genus = source.genus;
        target.species = source.species;
        target.subSpecies = source.subSpecies;
        for (int i = 0; i < target.qualifiers.length; i++) {
            // Each Qualifier gets its own array, so adding to the target's qualifiers leaves the
            // source's unchanged.
            target.qualifiers[i] = source.qualifiers[i].copy();
        }
        target.author = source.author;
        target.alphaCode = source.alphaCode;
        target.notes = source.notes;
        target.reference = source.reference;
        target.url = source.url;
        // With a null source audit the target keeps its own, even when copyAudit is true.
        if (copyAudit && source.audit != null) {
            AuditImpl audit = new AuditImpl();
            audit.copyFields(source.audit);
            target.audit = audit;
        }
    }

    public int getSpecID() {
        return specID;
    }

    public Genus getGenus() {
        return genus;
    }

    public void setGenus(Genus genus) {
        this.genus = genus;
    }

    public String getSpecies() {
        return species;
    }

    public void setSpecies(String species) {
        this.species = species != null ? species : "";
    }

    public String getSubSpecies() {
        return subSpecies;
    }

    public void setSubSpecies(String subSpecies) {
        this.subSpecies = subSpecies != null ? subSpecies : "";
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author != null ? author : "";
    }

    public String getAlphaCode() {
        return alphaCode;
    }

    public void setAlphaCode(String alphaCode) {
        this.alphaCode = alphaCode != null ? alphaCode : "";
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean hasReferencesOrNotes() {
        return !isBlank(reference) || !isBlank(notes) || !isBlank(url);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public Audit getAudit() {
        return audit;
    }

    /**
     * Marks the taxon as updated by the user of the database at <code>time</code>.
     */
    public void updateAudit(SBdb db, Instant time) {
        audit = AuditImpl.getAuditUpdate(audit, db, time, SBdb.preserveAudit);
    }

    /**
     * @param pos 0-3 for the qualifiers of the genus, 4-7 for those of the species
     */
    public Qualifier getQualifier(int pos) {
        if (pos < 0 || pos > 7) {
            throw new IllegalArgumentException("Attempt to get taxon qualifier " + pos);
        }
        if (pos < 4) {
            // Positions 0-3 come from the genus, which must not be null here.
            return genus.getQualifier(pos);
        }
        return qualifiers[pos - 4];
    }

    /**
     * @param pos 4-7
     * @param qualifier the qualifier, null for none
     */
    public void setQualifier(int pos, Qualifier qualifier) {
        if (pos < 4 || pos > 7) {
            throw new IllegalArgumentException("Attempt to set taxon qualifier " + pos);
        }
        // Null is stored as an empty Qualifier for the slot, so qualifiers never holds null.
        qualifiers[pos - 4] = qualifier != null ? qualifier : new Qualifier(pos);
    }

    public Qualifier getQ1() {
        return qualifiers[0];
    }

    public Qualifier getQ2() {
        return qualifiers[1];
    }

    public Qualifier getQ3() {
        return qualifiers[2];
    }

    public Qualifier getQ4() {
        return qualifiers[3];
    }

    /**
     * @return true if any species qualifier holds the qualifier
     */
    public boolean hasQualifier(TaxonQual qual) {
        for (Qualifier q : qualifiers) {
            if (q.hasQual(qual)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tidies the names: optionally applies species case, and writes open nomenclature as
     * "sp." or "spp.".
     *
     * @param spSpp if true a lone "sp"/"sp." becomes "spp."
     */
    public void clean(boolean convertSpeciesCase, Boolean spSpp) {
        if (convertSpeciesCase) {
            species = toSpeciesCase(species);
            subSpecies = toSpeciesCase(subSpecies);
        }
        // A null spSpp behaves like false.
        if (spSpp != null && spSpp) {
            // Only a bare species without subspecies is rewritten; "sp" with a subspecies is left
            // as is.
            if ((species.equals("sp") || species.equals("sp.")) && subSpecies.isEmpty()) {
                species = "spp.";
            }
        } else if (species.equals("sp") && subSpecies.isEmpty()) {
            species = "sp.";
        }
        // "spp" always gains its dot, whatever spSpp is.
        if (species.equals("spp")) {
            species = "spp.";
        }
    }

    /**
     * @return the name in lower case, with the designation after sp./var and the markers SPT,
     * RRI and MS in upper case
     */
    static String toSpeciesCase(String strg) {
        strg = strg.toLowerCase();
        // The first three characters stay lower case and the rest is upper cased, e.g. "SP. b"
        // becomes "sp. B".
        if (strg.startsWith("sp.") || strg.startsWith("sp ") || strg.startsWith("var ")) {
            strg = strg.substring(0, 3) + strg.substring(3).toUpperCase();
        }
        // The leading space matches whole words after another word only. For example, "aus ms 2"
        // becomes "aus MS 2" and "aus ms" becomes "aus MS". Only the first mid-string occurrence
        // of each marker is changed.
        for (String replacer : new String[]{" spt", " rri", " ms"}) {
            int i;
            if ((i = strg.indexOf(replacer + " ")) >= 0) {
                strg = strg.substring(0, i) + replacer.toUpperCase() + " " + strg.substring(i + replacer.length() + 1);
            }
            if (strg.endsWith(replacer)) {
                strg = strg.substring(0, strg.length() - replacer.length()) + replacer.toUpperCase();
            }
        }
        return strg;
    }

    /**
     * @return true for open nomenclature such as "spp.", "sp. 1", "indet." or "undiff."
     */
    public boolean isUndifferentiated() {
        // "sp. " needs the trailing space, so "sp. 1" counts but a lone "sp." does not.
        return species.equals("spp.") || species.startsWith("sp. ") || species.equals("fragments")
                || species.equals("group") || species.equals(".")
                || species.startsWith("indet") || species.startsWith("undiff");
    }

    /**
     * @return " " + author, or "" when not wanted; a sensu qualifier always brings the author
     */
    public String getAuthorString(boolean useAuthor) {
        // A sensu after the species counts only without a subspecies; one after the subspecies
        // always counts. An empty author still gives "".
        if (useAuthor || (qualifiers[1].hasQual(TaxonQual.SENSU) && subSpecies.isEmpty())
                || qualifiers[3].hasQual(TaxonQual.SENSU)) {
            if (!author.isEmpty()) {
                return " " + author;
            }
        }
        return "";
    }

    /**
     * Same genus (see {@link Genus#equivalent}; not compared when either has none, as for a
     * builder whose genus is compared on its own), species, subspecies and qualifiers, ignoring
     * case of the names.
     */
    public boolean equivalent(Taxon taxon) {
        if (genus != null && taxon.genus != null && !genus.equivalent(taxon.genus, true)) {
            return false;
        }
        if (!species.equalsIgnoreCase(taxon.species) || !subSpecies.equalsIgnoreCase(taxon.subSpecies)) {
            return false;
        }
        for (int i = 0; i < qualifiers.length; i++) {
            // Qualifiers are compared by rendered text through Qualifier.equals.
            if (!qualifiers[i].equals(taxon.qualifiers[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Orders by genus name, subgenus, species, subspecies (ignoring case), qualifiers, then
     * category.
     */
    @Override
    public int compareTo(Taxon rhs) {
        // Both taxa need a genus; a null genus here throws NullPointerException.
        int result = genus.getGenusName().compareToIgnoreCase(rhs.genus.getGenusName());
        if (result != 0) {
            return result;
        }
        result = genus.getSubGenus().compareToIgnoreCase(rhs.genus.getSubGenus());
        if (result != 0) {
            return result;
        }
        result = species.compareToIgnoreCase(rhs.species);
        if (result != 0) {
            return result;
        }
        result = subSpecies.compareToIgnoreCase(rhs.subSpecies);
        if (result != 0) {
            return result;
        }
        for (int i = 0; i < 8; i++) {
            // Qualifier text is compared case-sensitively, unlike the names above.
            result = getQualifier(i).toString().compareTo(rhs.getQualifier(i).toString());
            if (result != 0) {
                return result;
            }
        }
        Category cat = genus.getCategory();
        Category rhsCat = rhs.genus.getCategory();
        // A missing category compares as an empty mnemonic, so it sorts before any named category.
        return Objects.compare(cat != null ? cat.getMnemonic() : "", rhsCat != null ? rhsCat.getMnemonic() : "",
                String::compareToIgnoreCase);
    }

    @Override
    public String toString() {
        return toString(false, false, false);
    }

    /**
     * @return the name, including the category
     */
    public String toString(boolean useAuthor) {
        return toString(useAuthor, true, false);
    }

    public String toString(boolean useAuthor, boolean includeCat) {
        return toString(useAuthor, includeCat, false);
    }

    /**
     * @param useAlphaCode append the alpha code in brackets if there is one
     */
    public String toString(boolean useAuthor, boolean includeCat, boolean useAlphaCode) {
        return toString(useAuthor, includeCat, useAlphaCode, false);
    }

    /**
     * @param includeDotSpecName show a species named "."
     */
    public String toString(boolean useAuthor, boolean includeCat, boolean useAlphaCode, boolean includeDotSpecName) {
        String name = toString(useAuthor, includeCat, null, includeDotSpecName);
        if (useAlphaCode && !alphaCode.isEmpty()) {
            name += " (" + alphaCode + ")";
        }
        return name;
    }

    /**
     * Italics receives start and end offsets in pairs; null skips tracking them.
     */
    private String toString(boolean useAuthor, boolean includeCat, List<Integer> italics, boolean includeDotSpecName) {
        String name = genus.toString(includeCat, italics);
        List<Integer> spItalics = italics != null ? new LinkedList<>() : null;
        // Adds 1 for the space before the species, so species offsets become offsets in the full
        // name. For example, genus text "Aus" shifts them by 4.
        int genusNameLen = name.length() + 1;
        name += " " + toSpeciesString(useAuthor, spItalics, includeDotSpecName);
        if (spItalics != null) {
            for (Integer i : spItalics) {
                italics.add(i + genusNameLen);
            }
        }
        return name.trim();
    }

    private String toSpeciesString(boolean useAuthor, List<Integer> italics, boolean includeDotSpecName) {
        boolean italicsFlag = false;
        String name = "";
        // A species of "." is hidden unless includeDotSpecName; qualifiers 4 and 5 are then
        // dropped with it.
        if (!species.isEmpty() && (includeDotSpecName || !species.equals("."))) {
            if (qualifiers[0].hasQuals()) {
                name += qualifiers[0].toString(true);
            }
            // Open nomenclature such as "sp." or "spp." is not italicised.
            if (!(species.startsWith("sp.") || species.startsWith("spp.")) && italics != null) {
                italics.add(name.length());
                italicsFlag = true;
            }
            name += species;
            if (italicsFlag) {
                italics.add(name.length());
            }
            if (qualifiers[1].hasQuals()) {
                name += qualifiers[1].toString(false);
            }
        }
        // Trimmed before the subspecies part so that whitespace left by an empty species does not
        // stack up.
        name = name.trim();
        if (qualifiers[2].hasQuals()) {
            name += " " + qualifiers[2].toString(true);
        }
        if (!subSpecies.isEmpty()) {
            // After a sensu qualifier on the species, the subspecies is not italicised.
            if (italicsFlag && qualifiers[1].hasQual(TaxonQual.SENSU)) {
                italicsFlag = false;
            }
            if (italicsFlag) {
                italics.add(name.length());
            }
            // A subspecies qualifier already supplies its own trailing space, so the space is
            // added here only without one.
            if (!qualifiers[2].hasQuals()) {
                name += " ";
            }
            name += subSpecies;
            if (italicsFlag) {
                italics.add(name.length());
            }
        }
        if (qualifiers[3].hasQuals()) {
            name += qualifiers[3].toString(false);
        }
        name += getAuthorString(useAuthor);
        return name.trim();
    }

    /**
     * @param abr abbreviate the genus to its initial (unless lower case or undifferentiated)
     * @param includeCat start with the category mnemonic padded to 6 characters
     */
    public String toAbbreviatedGenusString(boolean abr, boolean includeCat) {
        if (!abr) {
            // The full form passes no italics list.
            return toString(false, includeCat, null, false);
        }
        String strg = "";
        if (includeCat && genus.getCategory() != null) {
            strg = genus.getCategory().getMnemonic();
            // Short mnemonics are padded, e.g. "AB" becomes "AB    "; longer ones are kept whole.
            while (strg.length() < 6) {
                strg += " ";
            }
        }
        String genusName = genus.getGenusName();
        String genString;
        // The genus stays whole if it is empty, starts in lower case or the taxon is
        // undifferentiated; otherwise "Aus" becomes "A.".
        if (genusName.isEmpty() || !Character.isUpperCase(genusName.charAt(0)) || isUndifferentiated()) {
            genString = genusName;
        } else {
            genString = genusName.charAt(0) + ".";
        }
        // Unlike toString, the result is not trimmed here.
        return strg + genString + " " + toSpeciesString(false, null, false);
    }

    public AttributedString toAttributedString(boolean useAuthor, boolean includeCat) {
        return toAttributedString(true, useAuthor, includeCat, null);
    }

    public AttributedString toAttributedString(boolean useItalics, boolean useAuthor, boolean includeCat) {
        return toAttributedString(useItalics, useAuthor, includeCat, null);
    }

    /**
     * @param suffix text appended to the name, may be null
     */
    public AttributedString toAttributedString(boolean useItalics, boolean useAuthor, boolean includeCat, String suffix) {
        LinkedList<Integer> italicsPos = new LinkedList<>();
        String string = toString(useAuthor, includeCat, useItalics ? italicsPos : null, false);
        // Appended after the italic offsets are found; since it goes at the end it does not shift
        // them.
        if (suffix != null) {
            string += suffix;
        }
        AttributedString ats = new AttributedString(string);
        // With useItalics false the list stays empty.
        Genus.addItalics(ats, italicsPos);
        return ats;
    }
}
