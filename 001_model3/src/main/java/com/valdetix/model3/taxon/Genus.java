package com.valdetix.model3.taxon;

import com.valdetix.model3.audit.Audit;
import com.valdetix.model3.audit.AuditImpl;

import java.awt.Color;
import java.awt.font.TextAttribute;
import java.text.AttributedString;
import java.time.Instant;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import model3.SBdb;

/**
 * A genus (with optional subgenus) in a category, with the qualifiers before/after the genus
 * (positions 0, 1) and before/after the subgenus (positions 2, 3). Names are never null.
 */
public class Genus implements Comparable<Genus> {

    /**
     * The ID never changes: copy keeps it, and copyFields never touches it.
     */
    private final int genID;
    private String genusName = "";
    private String subGenus = "";
    private Category category;
    /**
     * Four qualifiers, one per position. The constructor and setQualifier fill an empty position
     * with new Qualifier(pos) rather than null.
     */
    private final Qualifier[] qualifiers = new Qualifier[4];
    private Color colour;
    private Audit audit;

    public Genus() {
        this(0);
    }

    public Genus(int genID) {
        this(genID, new AuditImpl());
    }

    public Genus(int genID, AuditImpl audit) {
        this.genID = genID;
        this.audit = audit;
        for (int i = 0; i < qualifiers.length; i++) {
            qualifiers[i] = new Qualifier(i);
        }
    }

    public static Genus copy(Genus genus) {
        // The new Genus starts with a fresh audit. copyFields replaces it with a copy of the
        // source's audit when that is not null.
        Genus copy = new Genus(genus.genID);
        copyFields(copy, genus);
        return copy;
    }

    /**
     * Copies every field but the ID, including the audit.
     */
    public static void copyFields(Genus target, Genus source) {
        copyFields(target, source, true);
    }

    /**
     * Copies every field but the ID. The category is shared, qualifiers are copied.
     *
     * @param copyAudit also copy the audit; false keeps the audit of the target
     */
    public static void copyFields(Genus target, Genus source, boolean copyAudit) {
        target.genusName = source.genusName;
        target.subGenus = source.subGenus;
        target.category = source.category;
        for (int i = 0; i < target.qualifiers.length; i++) {
            target.qualifiers[i] = source.qualifiers[i].copy();
        }
        target.colour = source.colour;
        // A null source audit leaves the target's audit in place. Otherwise the target gets its
        // own AuditImpl, not the source's object.
        if (copyAudit && source.audit != null) {
            AuditImpl audit = new AuditImpl();
            audit.copyFields(source.audit);
            target.audit = audit;
        }
    }

    public int getGenID() {
        return genID;
    }

    public String getGenusName() {
        return genusName;
    }

    public void setGenusName(String genusName) {
        // null is stored as "" because equivalent, compareTo, hashCode and toString call methods
        // on the names without null checks.
        this.genusName = genusName != null ? genusName : "";
    }

    public String getSubGenus() {
        return subGenus;
    }

    public void setSubGenus(String subGenus) {
        this.subGenus = subGenus != null ? subGenus : "";
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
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
     * @param pos qualifier position 0-3
     */
    public Qualifier getQualifier(int pos) {
        // Positions outside 0-3 throw ArrayIndexOutOfBoundsException.
        return qualifiers[pos];
    }

    /**
     * @param pos qualifier position 0-3
     * @param qualifier the qualifier, null for none
     */
    public void setQualifier(int pos, Qualifier qualifier) {
        // null becomes an empty qualifier for that position, so the array never holds null.
        qualifiers[pos] = qualifier != null ? qualifier : new Qualifier(pos);
    }

    public Color getColour() {
        return colour;
    }

    public void setColour(Color colour) {
        this.colour = colour;
    }

    public Audit getAudit() {
        return audit;
    }

    /**
     * Marks the genus as updated now by the user of the database.
     */
    public void updateAudit(SBdb db, Instant time) {
        updateAudit(audit, db, time);
    }

    /**
     * Sets the audit to <code>base</code> updated by the user of the database at
     * <code>time</code>.
     */
    public void updateAudit(Audit base, SBdb db, Instant time) {
        audit = AuditImpl.getAuditUpdate(base, db, time, SBdb.preserveAudit);
    }

    /**
     * Same category (by mnemonic), names and qualifiers.
     *
     * @param ignoreCase compare the names ignoring case
     */
    public boolean equivalent(Genus genus, boolean ignoreCase) {
        // Categories match by mnemonic only. A null category matches another null category or a
        // category whose mnemonic is null.
        if (!Objects.equals(getMnemonic(category), getMnemonic(genus.category))) {
            return false;
        }
        if (ignoreCase) {
            if (!genusName.equalsIgnoreCase(genus.genusName) || !subGenus.equalsIgnoreCase(genus.subGenus)) {
                return false;
            }
        } else if (!genusName.equals(genus.genusName) || !subGenus.equals(genus.subGenus)) {
            return false;
        }
        // Qualifiers compare position by position, so the same qualifier before instead of after
        // the genus makes two genera differ.
        for (int i = 0; i < qualifiers.length; i++) {
            if (!qualifiers[i].equals(genus.qualifiers[i])) {
                return false;
            }
        }
        return true;
    }

    private static String getMnemonic(Category category) {
        return category != null ? category.getMnemonic() : null;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Genus other = (Genus) obj;
        // Needs the same ID and the same content, with names compared case-sensitively.
        return genID == other.genID && equivalent(other, false);
    }

    @Override
    public int hashCode() {
        // Uses only genID and genusName, both of which equals compares, so equal genera hash
        // alike.
        return 83 * (83 * 3 + genID) + genusName.hashCode();
    }

    /**
     * Orders by category mnemonic, genus name, subgenus, then qualifiers.
     */
    @Override
    public int compareTo(Genus genus) {
        // Null mnemonics, including those of null categories, sort first. Names compare
        // case-sensitively, so "Zeta" sorts before "alpha".
        int result = Objects.compare(getMnemonic(category), getMnemonic(genus.category),
                (a, b) -> a == null ? (b == null ? 0 : -1) : (b == null ? 1 : a.compareTo(b)));
        if (result != 0) {
            return result;
        }
        result = genusName.compareTo(genus.genusName);
        if (result != 0) {
            return result;
        }
        result = subGenus.compareTo(genus.subGenus);
        if (result != 0) {
            return result;
        }
        for (int i = 0; i < qualifiers.length; i++) {
            // Qualifiers are ordered by the text their toString gives.
            result = qualifiers[i].toString().compareTo(genus.qualifiers[i].toString());
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    /**
     * @return the name with the first letter in upper case and the rest in lower case
     */
    public static String toGenusCase(String strg) {
        if (strg == null || strg.isEmpty()) {
            return strg;
        }
        // For example, "gLOBIGERINA" becomes "Globigerina"; null and "" come back unchanged. Case
        // is changed in the default locale.
        return strg.substring(0, 1).toUpperCase() + strg.substring(1).toLowerCase();
    }

    @Override
    public String toString() {
        return toString(false);
    }

    public String toString(boolean includeCategory) {
        return toString(includeCategory, null);
    }

    /**
     * @param includeCat start with the category mnemonic padded to 6 characters
     * @param italics if not null, receives start/end positions of the parts shown in italics
     * @return the genus name with qualifiers and subgenus in brackets
     */
    public String toString(boolean includeCat, List<Integer> italics) {
        String strg = "";
        if (includeCat && category != null) {
            strg = category.getMnemonic();
            // For example, mnemonic "PF" is padded to "PF    " so genus names line up. A mnemonic
            // of 6 or more characters is kept whole.
            while (strg.length() < 6) {
                strg += " ";
            }
        }
        if (qualifiers[0].hasQuals()) {
            strg += qualifiers[0].toString(true);
        }
        // Positions are added in start/end pairs, around the genus name and then around the
        // subgenus; addItalics reads them two at a time.
        if (italics != null) {
            italics.add(strg.length());
        }
        strg += genusName;
        if (italics != null) {
            italics.add(strg.length());
        }
        if (qualifiers[1].hasQuals()) {
            strg += qualifiers[1].toString(false);
        }
        strg = strg.trim();
        // The subgenus and its own qualifiers go in brackets after the genus, as in "Genus
        // (Subgenus)".
        if (!subGenus.isEmpty()) {
            strg += " (";
            if (qualifiers[2].hasQuals()) {
                strg += qualifiers[2].toString(true);
            }
            if (italics != null) {
                italics.add(strg.length());
            }
            strg += subGenus;
            if (italics != null) {
                italics.add(strg.length());
            }
            if (qualifiers[3].hasQuals()) {
                strg += qualifiers[3].toString(false);
            }
            strg += ")";
        }
        return strg.trim();
    }

    public AttributedString toAttributedString(boolean useItalics, boolean includeCat) {
        LinkedList<Integer> italicsPos = new LinkedList<>();
        // With useItalics false no positions are collected, so the string carries no italics.
        AttributedString ats = new AttributedString(toString(includeCat, useItalics ? italicsPos : null));
        addItalics(ats, italicsPos);
        return ats;
    }

    static void addItalics(AttributedString ats, List<Integer> italicsPos) {
        Iterator<Integer> it = italicsPos.iterator();
        while (it.hasNext()) {
            int start = it.next();
            // Relies on an even count, which holds because toString always adds positions in
            // pairs.
            int end = it.next();
            // An empty name gives end equal to start; it is skipped because addAttribute throws
            // for an empty range.
            if (end > start) {
                ats.addAttribute(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE, start, end);
            }
        }
    }
}
