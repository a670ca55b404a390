package com.valdetix.model3.project;

import java.util.List;

/**
 * Read access to well lists; L is the well list type returned.
 */
public interface WellListRepository<L> {

    /**
     * @return the well lists of the project
     */
    List<L> getWellLists(int projectID);

    L getWellList(int wellListID);
}
