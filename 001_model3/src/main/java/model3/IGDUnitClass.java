/*
 * Read-only view of the sort entry, name, hierarchy, ages and colour, shared by units and their
 * builders.
 */
package model3;

import java.awt.Color;

public interface IGDUnitClass {
    public String getSortEntry();
    public String getName();
    public int getHier();

    public Double getUage();
    public Double getLage();
    
    public Color getColour();

    boolean hasAges();
}
