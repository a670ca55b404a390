package model2_1;

import java.awt.geom.Area;
import java.awt.geom.Line2D;

/**
 * A lithostratigraphic unit made of indexed points, with an age and a distance along the site for
 * each point.
 */
public interface LithostratUnitClass extends IGDUnitClass {

    /**
     * Get the age for this point.
     *
     * @param ndx Zero based index in point array.
     */
    public abstract double getAge(int ndx);

    /**
     * Get the abscissa (current distance along site) for the specified point.
     *
     * @param ii Point of interest's index in point array.
     */
    public abstract float getX(int ii);

    /**
     * Make a polygon describing the lithstrat surface.
     *
     * @return
     */
    public abstract Area getArea();

    /**
     * The upper and lower boundaries of the unit.
     */
    public abstract IGDIntervalZone.Boundary getUBnd();

    public abstract IGDIntervalZone.Boundary getLBnd();

    public abstract Lithology getLithology();

    public abstract String getAbr();

    /**
     * Produce a line at the top or bottom of the layer.
     */
    public abstract Line2D getLine(boolean top);

}
