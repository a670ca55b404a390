package util;

import java.sql.SQLException;

/** An object with a text key that orders it in lists and matches it to equivalent objects. */
public interface SortEntry {

    /**
     * Key used for ordering and for exact matching in MatchData; null sorts first.
     */
    String getSortEntry();

    /** True when e describes the same thing as this object (e.g. a workspace copy of a database object). */
    boolean isFuncEquivalent(SortEntry e) throws SBException, SQLException;
}
