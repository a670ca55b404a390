/*
 * Holds a well list's fixed ID, the ID of the project it belongs to, and a name and description
 * that can be changed, sorting and printing by name in the same way as Project.
 */
package com.valdetix.model3.project;

import java.util.Comparator;

/**
 * A named list of wells within a project.
 */
public class WellList implements Comparable<WellList> {

    private final int wellListID;
    private final int projID;
    private String name;
    private String description;

    public WellList(int wellListID, int projID, String name, String description) {
        this.wellListID = wellListID;
        this.projID = projID;
        this.name = name;
        this.description = description;
    }

    public int getID() {
        return wellListID;
    }

    public int getProjID() {
        return projID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * By name ignoring case, then by ID.
     */
    @Override
    public int compareTo(WellList o) {
        // Only name and well list ID are compared, not the project ID; because the name can
        // change, renaming a list that is held in a sorted set leaves it in the wrong place.
        int c = Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER).compare(name, o.name);
        return c != 0 ? c : Integer.compare(wellListID, o.wellListID);
    }

    @Override
    public String toString() {
        // Returns null when the name is null.
        return name;
    }
}
