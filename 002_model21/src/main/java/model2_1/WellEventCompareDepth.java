package model2_1;

import java.util.Comparator;

// Orders well events by sample depth
public class WellEventCompareDepth implements Comparator {
	// this is set true for increasing depths
	// false for decreasing depths
	boolean isIncreasing = true;
	
	public WellEventCompareDepth(boolean isIncreasing) {
		this.isIncreasing = isIncreasing;
	}
	
	@Override
	public int compare(Object o, Object o2) {
		WellEvent event1 = (WellEvent)o2;
		WellEvent event2 = (WellEvent)o;
		
		try {
			// Convert to millimeter to fit as int
			int comp = (int)((event2.getSample().getDepth() - event1.getSample().getDepth()) * 1000);

			if (!isIncreasing)
				comp = -comp;

			if (comp== 0 ) {
				// If equal depth, order by event type ('F', other, 'L'),
				// reversed for decreasing order
				int evt1;
				switch (event1.getCharType()) {
				case 'F':
					evt1 = 1;
					break;
				case 'L':
					evt1 = -1;
					break;
				default:
					evt1 = 0;
				}
				
				int evt2;
				switch (event2.getCharType()) {
				case 'F':
					evt2 = 1;
					break;
				case 'L':
					evt2 = -1;
					break;
				default:
					evt2 = 0;
				}
				// At equal depth, ascending order puts 'L' before other types and 'F' last.
				if (isIncreasing)
					comp = evt2 - evt1;
				else
					comp = evt1 - evt2;
			}
			
			return comp;
		} catch (Exception e) {
			System.out.println("Exception comparing events");
			e.printStackTrace();
		}
		
		return 0;
	}
}
