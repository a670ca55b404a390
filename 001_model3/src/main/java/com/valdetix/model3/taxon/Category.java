/*
 * Holds a taxonomic category keyed by a mnemonic that cannot change, with a discipline, name and
 * colour that can. copy builds a separate object with the same field values, equivalent compares
 * all four fields, and both ordering and text use only the mnemonic.
 */
package com.valdetix.model3.taxon;

import com.valdetix.model3.Discipline;

import java.awt.Color;
import java.util.Objects;

/**
 * A taxonomic category, identified by its mnemonic.
 */
public class Category implements Comparable<Category> {

    private final String mnemonic;
    private Discipline discipline;
    private String name;
    private Color colour;

    public Category(String mnemonic) {
        this.mnemonic = mnemonic;
    }

    /**
     * Field values are copied by reference; because Color is immutable, calling setColour on the
     * copy never changes the original.
     */
    public static Category copy(Category category) {
        Category copy = new Category(category.mnemonic);
        copy.discipline = category.discipline;
        copy.name = category.name;
        copy.colour = category.colour;
        return copy;
    }

    /**
     * @return true if both are null, or both have the same mnemonic, discipline, name and colour
     */
    public static boolean equivalent(Category c1, Category c2) {
        // Null matches only null: equivalent(null, null) is true, while equivalent(c, null) is
        // false.
        if (c1 == null || c2 == null) {
            return c1 == c2;
        }
        return Objects.equals(c1.mnemonic, c2.mnemonic)
                && c1.discipline == c2.discipline
                && Objects.equals(c1.name, c2.name)
                && Objects.equals(c1.colour, c2.colour);
    }

    public String getMnemonic() {
        return mnemonic;
    }

    public Discipline getDiscipline() {
        return discipline;
    }

    public void setDiscipline(Discipline discipline) {
        this.discipline = discipline;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Color getColour() {
        return colour;
    }

    public void setColour(Color colour) {
        this.colour = colour;
    }

    @Override
    public int compareTo(Category o) {
        // Case-sensitive and by mnemonic alone, so categories that share a mnemonic but differ in
        // name sort as equal; the mnemonic must be non-null here.
        return mnemonic.compareTo(o.mnemonic);
    }

    @Override
    public String toString() {
        return mnemonic;
    }
}
