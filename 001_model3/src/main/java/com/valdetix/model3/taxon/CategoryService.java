/*
 * Looks up categories by mnemonic and adds new ones.
 */
package com.valdetix.model3.taxon;

import com.valdetix.model3.Discipline;

import java.awt.Color;
import java.util.Optional;

public interface CategoryService {

    Optional<Category> findCategory(String mnemonic);

    Category addCategory(Category cat);

    /**
     * Builds a Category from the four values and passes it to addCategory(Category), returning
     * what that call returns.
     */
    default Category addCategory(String mnemonic, Discipline discipline, String name, Color colour) {
        Category cat = new Category(mnemonic);
        cat.setDiscipline(discipline);
        cat.setName(name);
        cat.setColour(colour);
        return addCategory(cat);
    }
}
