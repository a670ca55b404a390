package com.valdetix.model3.taxon;

/**
 * A named scheme of synonyms, mapping taxa to their preferred terms.
 */
public class SynonymScheme {

    /**
     * The ID is fixed; only the name can change.
     */
    private final int schID;
    private String name;

    public SynonymScheme(int schID, String name) {
        this.schID = schID;
        this.name = name;
    }

    public int getSchID() {
        return schID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Shows the name alone, which may be null.
        return name;
    }
}
