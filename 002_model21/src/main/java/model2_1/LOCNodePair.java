/*
 * Pairs a top and a base LOCNode and derives the accumulation rate between them as depth
 * difference over age difference. For example, depths 100 and 200 at ages 1 and 3 give
 * (100-200)/(1-3) = 50. The unit variants convert depths from metres, scale by the age format, and
 * format the result.
 */
package model2_1;

import util.AgeFormat;
import util.DepthUnits;
import util.DepthUtils;
import util.SB;

public class LOCNodePair
	{
	private final LOCNode topNode,baseNode;
	
	public LOCNodePair(LOCNode tn,LOCNode bn)
		{
		topNode=tn;
		baseNode=bn;	
		}
	
	public double getAccumRate()
		{
		// Ages closer than 0.001 count as equal and give positive infinity instead of a division
		// by near-zero.
		if(Math.abs(topNode.getAge()-baseNode.getAge()) < 0.001)
			return Double.POSITIVE_INFINITY;
		else
			return (topNode.getDepth()-baseNode.getDepth())/(topNode.getAge()-baseNode.getAge());
		}
	
	public double getAccumRate(final char units,final AgeFormat af)
		{
		if(Math.abs(topNode.getAge()-baseNode.getAge()) < 0.001)
			return Double.POSITIVE_INFINITY;
		else
			{
			double rate= (DepthUtils.convFromM(topNode.getDepth(),units)
					- DepthUtils.convFromM(baseNode.getDepth(), units) )
					/ (topNode.getAge() - baseNode.getAge());
			// Dividing by the age format's multiplier expresses the rate per the format's age unit
			// instead of per stored age.
			rate/=af.getMultiplyer();
			return rate;
			}
		}

	public String getAccumRateString(final char units,final AgeFormat af)
		{
		final double rate=getAccumRate(units,af);
		String rateString;
		// An infinite rate prints as the infinity sign. Other rates are rounded to 3 significant
		// figures before the units are added.
		if(Double.isInfinite(rate))
			rateString="\u221e";//infinity
		else
			rateString=Double.toString(SB.roundToSignificantFigures(rate, 3));
		return rateString+" "+DepthUnits.getUnits(units).getAbr() + "/" + af.getDescr();
		}

	public double getTopDepth() 
		{
		return topNode.getDepth();
		}

	public double getBaseDepth() 
		{
		return baseNode.getDepth();
		}
	}
