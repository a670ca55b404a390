package com.valdetix.model3.taxon;

import java.util.Collection;

/**
 * Told about changes made through a {@link GenusService}.
 */
public interface GenusServiceListener {

    /**
     * Deleted genera are passed by ID, updated ones as objects.
     */
    void generaDeleted(Collection<Integer> genIDs);

    void genusUpdated(Genus genus);
}
