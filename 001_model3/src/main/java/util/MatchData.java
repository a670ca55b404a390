package util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Pairs workspace objects with their database counterparts. Objects are matched by equal sort
 * entries first, then by functional equivalence; each object is used in one row at most. Objects
 * without a counterpart get a row with the other side null. Rows are ordered by sort entry.
 */
public class MatchData<T extends SortEntry> {

    private final List<MatchPair> rows = new ArrayList<>();

    /** One row: a workspace object and its database counterpart; either may be null. */
    public static class MatchPair {

        private final Object ws;
        private final Object db;

        MatchPair(Object ws, Object db) {
            this.ws = ws;
            this.db = db;
        }

        public Object getWs() {
            return ws;
        }

        public Object getDb() {
            return db;
        }

        private String sortEntry() {
            return ((SortEntry) (ws != null ? ws : db)).getSortEntry();
        }
    }

    public void init(List<T> ws, List<T> db) throws SBException, SQLException {
        rows.clear();
        // A copy, so matched database objects can be removed without changing the caller's list.
        List<T> dbLeft = new ArrayList<>(db);
        List<T> wsLeft = new ArrayList<>();
        for (T w : ws) {
            int found = -1;
            String entry = w.getSortEntry();
            for (int i = 0; i < dbLeft.size(); i++) {
                // The first unused database object with an equal entry wins. It is removed, so
                // each database object is paired at most once.
                if (SB.equal(entry, dbLeft.get(i).getSortEntry())) {
                    found = i;
                    break;
                }
            }
            if (found >= 0) {
                rows.add(new MatchPair(w, dbLeft.remove(found)));
            } else {
                wsLeft.add(w);
            }
        }
        // Equivalence is tried only after all exact entry matches are taken. This way it cannot
        // take an object that another workspace object matches by entry.
        for (T w : wsLeft) {
            int found = -1;
            for (int i = 0; i < dbLeft.size(); i++) {
                if (w.isFuncEquivalent(dbLeft.get(i))) {
                    found = i;
                    break;
                }
            }
            rows.add(new MatchPair(w, found >= 0 ? dbLeft.remove(found) : null));
        }
        for (T d : dbLeft) {
            rows.add(new MatchPair(null, d));
        }
        // A row sorts by the workspace entry when present, else by the database entry. Null
        // entries come first.
        rows.sort(Comparator.comparing(MatchPair::sortEntry, SB::compareNullStrings));
    }

    public int size() {
        return rows.size();
    }

    public MatchPair get(int row) {
        return rows.get(row);
    }
}
