package util;

import java.util.Comparator;

/** Orders sort entries by their sort entry text. */
public class SortEntryComparator implements Comparator<SortEntry> {

    @Override
    public int compare(SortEntry a, SortEntry b) {
        // Null entries sort first; entries are compared case-sensitively.
        return SB.compareNullStrings(a.getSortEntry(), b.getSortEntry());
    }
}
