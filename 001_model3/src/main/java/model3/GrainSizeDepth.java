/*
 * Holds a mutable depth paired with a grain size, with equality and hashing defined by both
 * values.
 */
package model3;

public class GrainSizeDepth {
    
    double depth;
    float grainSize;
    
    public GrainSizeDepth(double depth, float grainSize){
        this.depth=depth;
        this.grainSize=grainSize;
    }
    
    public double getDepth(){
        return depth;
    }
    
    public float getGrainSize(){
        return grainSize;
    }
    
    public void setGrainSize(float gs){
        grainSize=gs;
    }
    
    public void setDepth(double d){
        depth=d;
    }

    /**
     * Hashes the raw bit patterns of both fields, matching equals. Changing either field through
     * the setters changes the hash, so a changed object is not found again in a hash set.
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 29 * hash + (int) (Double.doubleToLongBits(this.depth) ^ (Double.doubleToLongBits(this.depth) >>> 32));
        hash = 29 * hash + Float.floatToIntBits(this.grainSize);
        return hash;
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
        final GrainSizeDepth other = (GrainSizeDepth) obj;
        // Comparing bit patterns makes NaN equal to NaN and 0.0 unequal to -0.0.
        if (Double.doubleToLongBits(this.depth) != Double.doubleToLongBits(other.depth)) {
            return false;
        }
        if (Float.floatToIntBits(this.grainSize) != Float.floatToIntBits(other.grainSize)) {
            return false;
        }
        return true;
    }
}
