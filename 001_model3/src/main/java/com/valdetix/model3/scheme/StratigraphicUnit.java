/*
 * Mutable holder for one unit of a scheme, keyed by scheme ID and unit ID, whose level, ages and
 * name are set after construction.
 */
package com.valdetix.model3.scheme;

/**
 * A unit of a stratigraphic scheme, with its hierarchy level and age range.
 */
public class StratigraphicUnit {

    private final int schID;
    private final int unitID;
    private int hier;
    /**
     * Boxed values, so each age stays null until set, while hier stays 0.
     */
    private Double upperAge;
    private Double lowerAge;
    private String name;

    public StratigraphicUnit(int schID, int unitID) {
        this.schID = schID;
        this.unitID = unitID;
    }

    public void setHier(int hier) {
        this.hier = hier;
    }

    public void setuAge(Double upperAge) {
        this.upperAge = upperAge;
    }

    public void setlAge(Double lowerAge) {
        this.lowerAge = lowerAge;
    }

    public void setName(String name) {
        this.name = name;
    }
}
