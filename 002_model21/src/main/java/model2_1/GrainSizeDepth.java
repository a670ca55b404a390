/*
 * Holds a mutable pair of a depth and a grain size, with equality and hashing based on the exact
 * bits of both values.
 */
package model2_1;

/* A depth paired with a grain size value.
 */
public class GrainSizeDepth{
    double depth;
    float grainSize;
    public GrainSizeDepth(double depth, float grainSize){
        this.depth = depth;
        this.grainSize = grainSize;
    }
    public double getDepth(){ return depth;}
    public float getGrainSize(){ return grainSize;}
    public void setGrainSize( float gs ){grainSize = gs;}
    public void setDepth( double d ){depth = d;}

    /**
     * Folds the depth's 64 bits into an int and mixes in the grain size's bits, matching equals.
     * Both fields have setters, so changing one while the object is a hash key changes its hash.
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
        // Comparing bit patterns instead of == makes NaN equal NaN and 0.0 differ from -0.0.
        if (Double.doubleToLongBits(this.depth) != Double.doubleToLongBits(other.depth)) {
            return false;
        }
        if (Float.floatToIntBits(this.grainSize) != Float.floatToIntBits(other.grainSize)) {
            return false;
        }
        return true;
    }
}
