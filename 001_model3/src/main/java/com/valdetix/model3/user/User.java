/*
 * Holds one user's ID, abbreviation, name, discipline and colour; copy() builds a new User with
 * the same field values, and compareTo falls back to the ID when abbreviations are equal, so users
 * with different IDs never compare as 0.
 */
package com.valdetix.model3.user;

import com.valdetix.model3.Discipline;

import java.awt.Color;

/**
 * A user of the database: ID, abbreviation, name, discipline and display colour. Users sort by
 * abbreviation.
 */
public class User implements Comparable<User> {

    private final int userID;
    private String abr = "";
    private String name;
    private Discipline discipline;
    private Color colour;

    public User(int userID) {
        this.userID = userID;
    }

    public static User copy(User user) {
        // The new user refers to the same Discipline and Color objects as the source; only the
        // User itself is new.
        User copy = new User(user.userID);
        copy.abr = user.abr;
        copy.name = user.name;
        copy.discipline = user.discipline;
        copy.colour = user.colour;
        return copy;
    }

    public int getUserID() {
        return userID;
    }

    public String getAbr() {
        return abr;
    }

    public void setAbr(String abr) {
        // A null abbreviation is stored as "", which keeps compareTo and toString free of null.
        this.abr = abr != null ? abr : "";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Discipline getDiscipline() {
        return discipline;
    }

    public void setDiscipline(Discipline discipline) {
        this.discipline = discipline;
    }

    public Color getColour() {
        return colour;
    }

    public void setColour(Color colour) {
        this.colour = colour;
    }

    @Override
    public int compareTo(User o) {
        int result = abr.compareTo(o.abr);
        // Example: two users with abbreviation "ab" and IDs 3 and 7 order the user with ID 3
        // first.
        return result != 0 ? result : Integer.compare(userID, o.userID);
    }

    @Override
    public String toString() {
        return abr;
    }
}
