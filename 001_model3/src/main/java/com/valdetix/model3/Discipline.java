/*
 * Enumerates the four palaeontological disciplines, each with a one-character code, noun,
 * adjective, short abbreviation and default display colour. The static lookups map characters or
 * free text back to a constant and return null when nothing matches. parseDisc is the most lenient
 * of them and falls back to getDisc.
 */
package com.valdetix.model3;

import java.awt.Color;
import java.util.Locale;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "discipline")
@XmlEnum
public enum Discipline {

    /**
     * getDisc(char) returns the first constant whose code matches, so the four codes must stay
     * distinct.
     */
    MICRO('M', "Micropalaeontology", "Microfaunal", "Micro", Color.BLACK),
    PALY('P', "Palynology", "Palynofloral", "Paly", Color.RED),
    NANNO('N', "Nannopalaeontology", "Nannofloral", "Nanno", Color.BLUE),
    MACRO('A', "Macropalaeontology", "Macrofaunal", "Macro", Color.GREEN);
    private final char charType;
    private final String noun;
    private final String adjective;
    private final String abr;
    private final Color defaultColor;

    private Discipline(char charType, String noun, String adj, String abr, Color defaultColor) {
        this.charType = charType;
        this.noun = noun;
        this.adjective = adj;
        this.abr = abr;
        this.defaultColor = defaultColor;
    }

    public char getChar() {
        return charType;
    }

    public String getNoun() {
        return noun;
    }

    public String getAdj() {
        return adjective;
    }

    /**
     * For example, PALY gives "Paly." with a period and "Paly" without.
     */
    public String getAbr(boolean withPeriod) {
        return abr + (withPeriod ? "." : "");
    }

    /**
     * Finds the discipline with the given character ID.
     *
     * @return the matching discipline, or null if there is none
     */
    public static Discipline getDisc(char discID) {
        for (Discipline d : Discipline.values()) {
            if (d.getChar() == discID) {
                return d;
            }
        }
        return null;
    }

    /**
     * Noun, adjective and abbreviation are compared ignoring case, but the one-character code is
     * compared exactly. So "nanno" gives NANNO while "p" gives null. A null string throws
     * NullPointerException at s.length().
     */
    public static Discipline getDisc(String s) {
        for (Discipline d : Discipline.values()) {
            if (d.getNoun().equalsIgnoreCase(s) || d.getAdj().equalsIgnoreCase(s) || d.getAbr(false).equalsIgnoreCase(s) || (s.length() == 1 && d.getChar() == s.charAt(0))) {
                return d;
            }
        }
        return null;
    }

    /**
     * Tries three steps in order: the constant name after upper-casing and trimming (" paly "
     * gives PALY), then getDisc on the untrimmed text, then any abbreviation contained in the text
     * ("MACROFOSSILS" gives MACRO). A null argument throws NullPointerException, which is not
     * caught.
     */
    public static Discipline parseDisc(String s) {
        try {
            return Discipline.valueOf(s.toUpperCase(Locale.UK).trim());
        } catch (IllegalArgumentException e) {
            Discipline disc = getDisc(s);
            if (disc != null) {
                return disc;
            }
            s = s.toUpperCase(Locale.UK);
            for (Discipline d : Discipline.values()) {
                if (s.contains(d.getAbr(false).toUpperCase(Locale.UK))) {
                    return d;
                }
            }
        }
        return null;
    }

    /**
     * Null-tolerant form that returns the '\0' character for a null discipline.
     */
    public static char getChar(Discipline d) {
        if (d == null) {
            return '\0';
        }
        return d.getChar();
    }

    /**
     * Returns an empty string rather than null for a null discipline.
     */
    public static String getNoun(Discipline d) {
        if (d == null) {
            return "";
        }
        return d.getNoun();
    }

    /**
     * Returns the noun, so toString differs from name(), and valueOf in parseDisc works on name()
     * only.
     */
    @Override
    public String toString() {
        return getNoun();
    }

    /**
     * Nouns come out in declaration order: Micropalaeontology, Palynology, Nannopalaeontology,
     * Macropalaeontology.
     */
    public static String[] getNouns() {
        String[] nouns = new String[Discipline.values().length];
        for (int i = 0; i < Discipline.values().length; i++) {
            nouns[i] = Discipline.values()[i].getNoun();
        }
        return nouns;
    }

    public Color getColour() {
        return defaultColor;
    }
}
