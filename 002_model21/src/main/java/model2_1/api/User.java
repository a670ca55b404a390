package model2_1.api;

import java.awt.Color;

/**
 * A user of the application, with identity and display details.
 */
public interface User {

    /**
     * Returns an integer representing a unique number for this user.
     */
    Integer getId();

    /**
     * Returns the name of this user
     */
    String getName();

    /**
     * Returns the user's unique abbreviation; in many cases this will be the
     * user's initials. If no such abbreviation exists, then null should be
     * returned instead.
     */
    String getAbr();

    /**
     * Returns the discipline of this user
     */
    Discipline getDiscipline();

    /**
     * Returns the user's default screen colour
     */
    Color getColour();
}
