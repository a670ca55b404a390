/*
 * Holds one immutable accumulation rate over a depth range, together with the depth unit code and
 * age format that give the rate its units, and formats it for display.
 */
package model3;

import java.util.Objects;

import util.AgeFormat;
import util.DepthUnits;
import util.DoubleRange;
import util.SB;

public class AccumulationRateInterval {
    private final DoubleRange depthRange;
    private final double accumulationRate;
    private final char depthUnits;
    private final AgeFormat ageFormat;

    public AccumulationRateInterval(DoubleRange depthRange, double accumulationRate, char depthUnits, AgeFormat ageFormat) {
        this.depthRange = depthRange;
        this.accumulationRate = accumulationRate;
        this.depthUnits = depthUnits;
        this.ageFormat = ageFormat;
    }

    public DoubleRange getDepthRange() {
        return depthRange;
    }

    public double getAccumulationRate() {
        return accumulationRate;
    }

    public AgeFormat getAgeFormat() {
        return ageFormat;
    }

    public char getDepthUnits() {
        return depthUnits;
    }
    /**
     * Builds the value, a space, the depth unit abbreviation, a slash, then the age format
     * description. Infinite rates print as the infinity sign. All other values, NaN included, go
     * through SB.roundToSignificantFigures with 3 before Double.toString.
     */
    public String getAccumRateString() {
        String rateString;
        if(Double.isInfinite(accumulationRate)) {
            rateString = "\u221E";
        } else {
            rateString = Double.toString(SB.roundToSignificantFigures(accumulationRate,3));
        }
        return rateString+" "+DepthUnits.getUnits(depthUnits).getAbr()+"/"+ ageFormat.getDescr();
    }

    @Override
    public String toString() {
        return "AccumulationRateInterval{" +
                "depthRange=" + depthRange +
                ", accumulationRate=" + accumulationRate +
                ", depthUnits=" + depthUnits +
                ", ageFormat=" + ageFormat +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        // The getClass test means an instance of a subclass is never equal to an instance of this
        // class.
        if (o == null || getClass() != o.getClass()) return false;
        AccumulationRateInterval that = (AccumulationRateInterval) o;
        // Double.compare treats two NaN rates as equal and 0.0 and -0.0 as different, which agrees
        // with the boxed Double hashing in hashCode. ageFormat is compared by reference.
        return Double.compare(that.accumulationRate, accumulationRate) == 0 &&
                depthUnits == that.depthUnits &&
                Objects.equals(depthRange, that.depthRange) &&
                ageFormat == that.ageFormat;
    }

    @Override
    public int hashCode() {
        return Objects.hash(depthRange, accumulationRate, depthUnits, ageFormat);
    }
}
