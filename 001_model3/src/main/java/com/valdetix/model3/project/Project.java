/*
 * Holds a project's fixed ID with a name and description that can be changed. Projects sort by
 * name and show their name as text.
 */
package com.valdetix.model3.project;

import java.util.Comparator;

/**
 * A project: a named group of well lists.
 */
public class Project implements Comparable<Project> {

    private final int projID;
    private String name;
    private String description;

    public Project(int projID, String name, String description) {
        this.projID = projID;
        this.name = name;
        this.description = description;
    }

    public int getID() {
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
    public int compareTo(Project o) {
        // nullsFirst puts a null name before any other name; names that differ only in case fall
        // back to the ID, e.g. "abc" with ID 5 sorts before "ABC" with ID 9.
        int c = Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER).compare(name, o.name);
        return c != 0 ? c : Integer.compare(projID, o.projID);
    }

    @Override
    public String toString() {
        return name;
    }
}
