/*
 * Holds a required drilled depth plus six optional values (TVD, inclination, azimuth, vertical
 * section, north, east), each null when absent. Instances come from plain values, from a copy, or
 * from an XML element whose child elements are parsed one by one. Only the full value constructor
 * limits TVD to the drilled depth. Equality compares the optional fields within a fixed tolerance
 * and skips the drilled depth, and hashCode looks only at which fields are set, so equal objects
 * always hash alike.
 */
package model3;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Element;

import util.DepthUtils;
import util.SBException;

public class TVDepth {

    /**
     * dDepth is a primitive, so it always has a value and defaults to 0.0 when the XML has no
     * DrilledDepth. The boxed fields below use null to mean "not given".
     */
    private double dDepth;
    private Double TVDepth;
    private Float inclination;
    private Float azimuth;
    private Double verticalSection;
    private Double north;
    private Double east;

    /**
     * Used only to warn when the full constructor lowers a TVD that is well above the drilled
     * depth.
     */
    private final static Logger LOGGER = Logger.getLogger(TVDepth.class.getName());

    public TVDepth(double dDepth, double tvDepth) {
        // Unlike the full constructor, this stores tvDepth unchanged even when it is above dDepth,
        // and leaves every other optional field null.
        this.dDepth = dDepth;
        this.TVDepth = tvDepth;
    }

    public TVDepth(double dDepth, Double TVDepth, Float inclination, Float azimuth, Double verticalSection, Double north, Double east) throws SBException {
        // Fields are set first so the check below can replace TVDepth. The SBException in the
        // signature is never thrown in this body.
        this.dDepth = dDepth;
        this.TVDepth = TVDepth;
        this.inclination = inclination;
        this.azimuth = azimuth;
        this.verticalSection = verticalSection;
        this.north = north;
        this.east = east;

        // TVD Depth cannot be greater than drilled depth.
        if (TVDepth != null && TVDepth - dDepth > 0.002899999963119626) {
            // Example: dDepth 100.0 and TVDepth 100.5 gives a difference of 0.5, above the
            // tolerance, so it logs a warning and stores 100.0.
            LOGGER.log(Level.WARNING, "TVD depth (" + TVDepth + ") is greater than drilled depth (" + dDepth + ")");
            this.TVDepth = dDepth;
        } else if (TVDepth != null && TVDepth > dDepth) {
            // Example: dDepth 100.0 and TVDepth 100.001 is above dDepth but within tolerance, so
            // it is lowered to 100.0 without a warning.
            this.TVDepth = dDepth;
        }
    }

    /**
     * Create a copy
     *
     * @param rhs
     */
    TVDepth(TVDepth rhs) {
        // The boxed Double and Float values are immutable, so sharing their references with rhs is
        // enough for an independent copy.
        this.dDepth = rhs.dDepth;
        this.TVDepth = rhs.TVDepth;
        this.inclination = rhs.inclination;
        this.azimuth = rhs.azimuth;
        this.verticalSection = rhs.verticalSection;
        this.north = rhs.north;
        this.east = rhs.east;
    }

    /**
     * Create from XML
     *
     * @param xml
     * @throws SBException
     */
    TVDepth(Element xml) throws SBException {
        // Each missing child leaves its field at its default (0.0 or null). Unlike the full
        // constructor, no limit is applied to TVD. Bad inclination or azimuth text raises
        // NumberFormatException from Float.parseFloat.
        String string;

        if ((string = xml.getChildTextNormalize("DrilledDepth")) != null) {
            dDepth = DepthUtils.parseDepthString(string);
        }
        if ((string = xml.getChildTextNormalize("TVDepth")) != null) {
            TVDepth = DepthUtils.parseDepthString(string);
        }
        if ((string = xml.getChildTextNormalize("VerticalSection")) != null) {
            verticalSection = DepthUtils.parseDepthString(string);
        }
        if ((string = xml.getChildTextNormalize("North")) != null) {
            north = DepthUtils.parseDepthString(string);
        }
        if ((string = xml.getChildTextNormalize("East")) != null) {
            east = DepthUtils.parseDepthString(string);
        }
        if ((string = xml.getChildTextNormalize("Inclination")) != null) {
            inclination = Float.parseFloat(string);
        }
        if ((string = xml.getChildTextNormalize("Azimuth")) != null) {
            azimuth = Float.parseFloat(string);
        }
    }

    /**
     * Compare two TVDepth
     *
     * @param rhs
     * @return
     */
    public boolean equals(TVDepth rhs) {
        // TVDepth uses threshold comparison
        if ((TVDepth != null && rhs.TVDepth == null) || (TVDepth == null && rhs.TVDepth != null)) {
            return false;
        } else if (TVDepth != null && Math.abs(this.TVDepth - rhs.TVDepth) > 0.002899999963119626) {
            return false;
        } // verticalSection uses threshold comparison
        else if (verticalSection != null && rhs.verticalSection != null && Math.abs(this.verticalSection - rhs.verticalSection) > 0.002899999963119626) {
            return false;
        } // verticalSection not initialized
        else if ((verticalSection != null && rhs.verticalSection == null) || (verticalSection == null && rhs.verticalSection != null)) {
            return false;
        } // north uses threshold comparison
        else if (north != null && rhs.north != null && Math.abs(this.north - rhs.north) > 0.002899999963119626) {
            return false;
        } // north not initialized
        else if ((north != null && rhs.north == null) || (north == null && rhs.north != null)) {
            return false;
        } // east uses threshold comparison
        else if (east != null && rhs.east != null && Math.abs(this.east - rhs.east) > 0.002899999963119626) {
            return false;
        } // east uses not initialized
        else if ((east != null && rhs.east == null) || (east == null && rhs.east != null)) {
            return false;
        } // inclination uses threshold comparison
        else if (inclination != null && rhs.inclination != null && Math.abs(this.inclination - rhs.inclination) > 0.0029F) {
            return false;
        } // inclination not initialized
        else if ((inclination != null && rhs.inclination == null) || (inclination == null && rhs.inclination != null)) {
            return false;
        } // azimuth uses threshold comparison
        else if (azimuth != null && rhs.azimuth != null && Math.abs(this.azimuth - rhs.azimuth) > 0.0029F) {
            return false;
        } else if ((azimuth != null && rhs.azimuth == null) || (azimuth == null && rhs.azimuth != null)) {
            return false;
        }
        // Reached only when each optional field is null on both sides or within tolerance. dDepth
        // is never compared, and chained tolerances are not transitive: 0.0 and 0.002 match, 0.002
        // and 0.004 match, but 0.0 and 0.004 do not.
        return true;
    }

    public double getDDepth() {
        return dDepth;
    }

    public Double getTVDepth() {
        return TVDepth;
    }

    public Double getVS() {
        return this.verticalSection;
    }

    public Float getInclination() {
        return this.inclination;
    }

    public Float getAzumith() {
        return this.azimuth;
    }

    public Double getNorth() {
        return this.north;
    }

    public Double getEast() {
        return this.east;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TVDepth other = (TVDepth) obj;
        // The class check above has already ruled out null and subclasses, so the overload can
        // read rhs fields directly. Calling the overload with null would throw.
        return equals(other);
    }

    @Override
    public int hashCode() {
        // Hashes only which fields are present, since equals compares values with tolerance
        // and ignores drilled depth.
        return Objects.hash(this.TVDepth != null,
                            this.inclination != null,
                            this.azimuth != null,
                            this.verticalSection != null,
                            this.north != null,
                            this.east != null);
    }

}
