/*
 * Works out the accumulation rate between two LOC nodes: depth difference over age difference.
 * Each end's depth is replaced by its true vertical depth when a TVDList has one for it. The rate
 * is given either raw or converted to chosen depth units and an AgeFormat's age unit, and can be
 * shown as text. Ages less than 0.001 apart give positive infinity rather than a division by a
 * near-zero value.
 */
package model3;

import com.valdetix.model3.wellinterp.LOCNode;

import util.AgeFormat;
import util.DepthUnits;
import util.DepthUtils;
import util.SB;

public class LOCNodePair {

   private final LOCNode topNode;
   private final LOCNode baseNode;

   /**
    * Because its a pair, they must belong to the same LOC object.
    */
   public LOCNodePair(LOCNode topNode, LOCNode baseNode) {
      this.topNode = topNode;
      this.baseNode = baseNode;
   }

   /**
    * The rate is in node depth per node age. For top 1000 at age 10 and base 1500 at age 20 it is
    * (1000-1500)/(10-20) = 50.
    */
   public double getAccumRate(TVDList tvdList) {
      if ( Math.abs( topNode.getAge() - baseNode.getAge() ) < 0.001 )
         return Double.POSITIVE_INFINITY;

      double topDepth = topNode.getDepth();
      double baseDepth = baseNode.getDepth();

      // Each end is looked up on its own; an end with no TVD entry, or a null TVD value, keeps its
      // measured depth.
      if (tvdList != null) {
         TVDepth topTVD = tvdList.getTVD(topDepth);
         if (topTVD != null && topTVD.getTVDepth() != null)
            topDepth = topTVD.getTVDepth();
         TVDepth baseTVD = tvdList.getTVD(baseDepth);
         if (baseTVD != null && baseTVD.getTVDepth() != null)
            baseDepth = baseTVD.getTVDepth();
      }

      return ( topDepth - baseDepth ) /
             ( topNode.getAge() - baseNode.getAge() );
   }

   /**
    * Accumulation rate in the given depth units per age unit of the format.
    */
   public double getAccumRate(char units, AgeFormat af, TVDList tvdList) {
      if ( Math.abs(topNode.getAge()-baseNode.getAge()) < 0.001 )
         return Double.POSITIVE_INFINITY;

      double topDepth = topNode.getDepth();
      double baseDepth = baseNode.getDepth();

      if (tvdList != null) {
         TVDepth topTVD = tvdList.getTVD(topDepth);
         if (topTVD != null && topTVD.getTVDepth() != null)
            topDepth = topTVD.getTVDepth();
         TVDepth baseTVD = tvdList.getTVD(baseDepth);
         if (baseTVD != null && baseTVD.getTVDepth() != null)
            baseDepth = baseTVD.getTVDepth();
      }

      // Both depths are converted out of metres before dividing, then the result is divided by the
      // format's multiplier to match its age unit.
      double rate = ( DepthUtils.convFromM(topDepth, units) -
                      DepthUtils.convFromM(baseDepth, units) )/ //don't export metres
                    ( topNode.getAge() - baseNode.getAge() );
      rate /= af.getMultiplyer();
      return rate;
   }
   public String getAccumRateString(char units, AgeFormat af, TVDList tvdList) {
      double rate = getAccumRate(units, af, tvdList);
      String rateString;
      // An infinite rate is shown as the ∞ sign; any other rate is rounded to three significant
      // figures.
      if (Double.isInfinite(rate) )
         rateString = "\u221e";
      else
         rateString = Double.toString
            (SB.roundToSignificantFigures(rate, 3));
      return rateString +
         " " + DepthUnits.getUnits(units).getAbr() + "/" +
         af.getDescr();
   }

   /** convenience method, does not contrain to this nodepair */
   public double getTopDepth() {
      return topNode.getDepth();
   }

   /** convenience method, does not contrain to this nodepair */
   public double getBaseDepth() {
      return baseNode.getDepth();
   }

}
