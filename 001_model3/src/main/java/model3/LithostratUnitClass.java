package model3;

import java.awt.geom.Area;
import java.awt.geom.Line2D;

import com.valdetix.model3.scheme.Boundary;
import com.valdetix.model3.scheme.UnitEWBoundary;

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
    public abstract Boundary getUBnd();

    public abstract Boundary getLBnd();

    /**
     * The east and west boundaries of the unit.
     */
    public abstract UnitEWBoundary getEBnd();

    public abstract UnitEWBoundary getWBnd();

    public abstract Lithology getLithology();

    public abstract String getAbr();

    /**
     * Produce a line at the top or bottom of the layer.
     */
    public abstract Line2D getLine(boolean top);

}
