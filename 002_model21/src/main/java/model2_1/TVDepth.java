package model2_1;

import java.util.Objects;

import org.jdom2.Element;

import util.DepthUtils;
import util.SBException;

/**
 * Holds the mapping from a drilled depth to True Vertical Depth.
 * 
 * Each of the TVD fields may be null.
 * */
public class TVDepth {
    /**
     * Drilled depth is the only field always present; every other value may be null.
     */
    private double dDepth;
    private Double TVDepth;
    private Float inclination;
    private Float azimuth;
    private Double verticalSection;
    private Double north;
    private Double east;

    public TVDepth(double dDepth, double tvDepth) {
        this.dDepth = dDepth;
        this.TVDepth = tvDepth;
    }
    
    public TVDepth(double dDepth, 
                   Double TVDepth, 
                   Float  inclination, 
                   Float  azimuth, 
                   Double verticalSection, 
                   Double north, 
                   Double east) throws SBException 
    {
        this.dDepth = dDepth;
        this.TVDepth = TVDepth;
        this.inclination = inclination;
        this.azimuth = azimuth;
        this.verticalSection = verticalSection;
        this.north = north;
        this.east = east;
        
        // Unboxes TVDepth, so a null TVDepth throws NullPointerException here; TVD may equal the
        // drilled depth.
        if (TVDepth > dDepth) {
            throw new SBException("TVD depth (" + TVDepth + ") is greater than drilled depth (" + dDepth + ")");
        }
    }

    TVDepth(TVDepth rhs) {
        this.dDepth = rhs.dDepth;
        this.TVDepth = rhs.TVDepth;
        this.inclination = rhs.inclination;
        this.azimuth = rhs.azimuth;
        this.verticalSection = rhs.verticalSection;
        this.north = rhs.north;
        this.east = rhs.east;
    }
    
    // Constructor from XML element
    TVDepth(Element xml) throws SBException {
        String string;
        // Absent elements leave fields unset: dDepth stays 0.0, the others null; no
        // TVD-versus-drilled-depth check is made here.
        if ((string = xml.getChildTextNormalize("DrilledDepth")) != null) {
            this.dDepth = DepthUtils.parseDepthString(string);
        }
        
        if ((string = xml.getChildTextNormalize("TVDepth")) != null) {
            this.TVDepth = DepthUtils.parseDepthString(string);
        }
        
        if ((string = xml.getChildTextNormalize("VerticalSection")) != null) {
            this.verticalSection = DepthUtils.parseDepthString(string);
        }
        
        if ((string = xml.getChildTextNormalize("North")) != null) {
            this.north = DepthUtils.parseDepthString(string);
        }

        if ((string = xml.getChildTextNormalize("East")) != null) {
            this.east = DepthUtils.parseDepthString(string);
        }
        
        // angle values are plain numbers, not depth strings
        if ((string = xml.getChildTextNormalize("Inclination")) != null) {
            this.inclination = Float.parseFloat(string);
        }
        
        if ((string = xml.getChildTextNormalize("Azimuth")) != null) {
            this.azimuth = Float.parseFloat(string);
        }
    }
    
    /**
     * Tests for equality to a rhs TVDepth.
     * Since some values are float/double by nature, and others are DB strings, 
     * which may be samples from different databases, equality is based on
     * approximate equality.
     * Fields should be present or null in both.
     * Fields are compared to PRECISION (as defined below).
     * 
     * @param rhs
     * @return true if equal, false otherwise.
     */
    public boolean equals(TVDepth rhs) {
        
        // minimum precision to make locations match
        final float PRECISION = 0.0029F;
        
        // TVDepth must be present in both
        if ((this.TVDepth != null && rhs.TVDepth == null) ||
            (this.TVDepth == null && rhs.TVDepth != null)) 
        {
            return false;
        }
        
        // Doubles
        if (this.TVDepth != null && Math.abs(this.TVDepth - rhs.TVDepth) > PRECISION) {
            return false;
        }

        // Each optional field must be null in both or present in both and within PRECISION.
        if (this.verticalSection != null && 
            rhs.verticalSection != null && 
            Math.abs(this.verticalSection - rhs.verticalSection) > PRECISION) {
            
            return false;
        }

        if (this.verticalSection != null && rhs.verticalSection == null ||
            this.verticalSection == null && rhs.verticalSection != null) 
        {
            return false;
        }
        
        if (this.north != null && 
            rhs.north != null && 
            Math.abs(this.north - rhs.north) > PRECISION) {
            
            return false;
        }
        
        if (this.north != null && rhs.north == null ||
            this.north == null && rhs.north != null)
        {
            return false;
        }
        
        if (this.east != null && 
            rhs.east != null && 
            Math.abs(this.east - rhs.east) > PRECISION) {
            
            return false;
        }
        
        if (this.east != null && rhs.east == null ||
            this.east == null && rhs.east != null) 
        {
            return false;
        }
        
        
        // Floats
        if (inclination != null &&
            rhs.inclination != null &&
            Math.abs(this.inclination - rhs.inclination) > PRECISION) {
            
            return false;
        }
        
        if (inclination != null && rhs.inclination == null ||
            inclination == null && rhs.inclination != null) 
        {
            return false;
        }
        
        if (azimuth != null &&
            rhs.azimuth != null &&
            Math.abs(azimuth - rhs.azimuth) > PRECISION) {
            
            return false;
        }
        
        if (azimuth != null && rhs.azimuth == null ||
            azimuth == null && rhs.azimuth != null) 
        {
            return false;
        }
        
        // Drilled depth is not compared, so two entries at different drilled depths can be equal.
        return true;
    }
    
    
    public double getDDepth() { return dDepth; }
    public Double getTVDepth() { return TVDepth; }
    
    /**
     * Get vertical section value.
     * @return Value or null if none set.
     */
    public Double getVS() { return verticalSection; }
    
    public Float getInclination() { return inclination; }
    public Float getAzumith() { return azimuth; }
    
    /**
     * Get north value.
     * @return Value or null if none set.
     */
    public Double getNorth() { return north; }
    
    /**
     * Get east value.
     * @return Value or null if none set.
     */
    public Double getEast() { return east; }
    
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
        
        // Calls the TVDepth overload, so Object equality uses the tolerant comparison.
        return this.equals(other);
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
