package model3;

import java.util.Comparator;

/**
 * Orders events by sample depth, with ties broken by event type so vertical stacking looks right.
 */
public class WellEventCompareDepth implements Comparator
{
  boolean isIncreasing = true;// order we want to sort the events in

  public WellEventCompareDepth(boolean isIncreasing) {
    this.isIncreasing = isIncreasing;
  }

  // Used to sort lists of the events in more or less the right order for vertical alignment

  public int compare(Object t2, Object t1)
  {
    WellEvent event2, event1;
    event1 = (WellEvent) t1;
    event2 = (WellEvent) t2;

    try {
      // Depth difference is scaled by 1000 and truncated, so depths within 1 mm compare equal; for
      // example 1000.0004 and 1000.0 give 0.
      int comp = (int)((event2.getSample().getDepth() - event1.getSample().getDepth())*1000);
      if (!isIncreasing) comp = -comp;

      // With increasing order a tie puts L before unspecified types before F; decreasing reverses
      // this.
      if (comp==0) { // If at the same depth then LO appears before FO
        int evt1, evt2;
        switch (event1.getCharType()) {
          case 'F': evt1 = 1; break;
          case 'L': evt1 = -1; break;
          default:  evt1 = 0;
        }
        switch (event2.getCharType()) {
          case 'F': evt2 = 1; break;
          case 'L': evt2 = -1; break;
          default:  evt2 = 0;
        }
        if (isIncreasing) comp = evt2-evt1;
        else comp = evt1-evt2;
      }
      return comp;
    } catch (Exception e) {
      System.out.println("Exception comparing events");
      e.printStackTrace();
    }
    return 0;
  }
}
