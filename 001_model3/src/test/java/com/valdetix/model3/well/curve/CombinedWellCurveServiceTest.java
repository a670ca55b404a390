/*
 * Checks that CombinedWellCurveService presents two WellCurveService instances as one. Curve lists
 * are joined in the order the services were given, and the active filter, the abbreviation lookup
 * and the count cover both sources. The well ID is taken from the services. A listener added or
 * removed through the combined service is passed on to the services underneath. An in-memory
 * list-backed service supplies each source, and real Curve objects carry the traces.
 */
package com.valdetix.model3.well.curve;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CombinedWellCurveServiceTest {

    /** A fixed list of curves. */
    private static final class ListService implements WellCurveService {
        private final List<Curve> curves;
        private final List<Listener> listeners = new ArrayList<>();

        ListService(Curve... curves) {
            this.curves = List.of(curves);
        }

        @Override
        public List<Curve> getCurves(boolean activeOnly) {
            return new ArrayList<>(curves.stream().filter(c -> !activeOnly || c.isActive()).toList());
        }

        @Override
        public List<Curve> getCurves(String abr) {
            return curves.stream().filter(c -> c.isActive() && c.getAbr().equals(abr)).toList();
        }

        @Override
        public int getCurveCount() {
            return (int) curves.stream().filter(Curve::isActive).count();
        }

        @Override
        public int getWellID() {
            // Both sources report well 7, so the combined ID asserted below is 7 whichever service
            // supplies it.
            return 7;
        }

        @Override
        public void addListener(Listener l) {
            listeners.add(l);
        }

        @Override
        public void deleteListener(Listener l) {
            listeners.remove(l);
        }

        @Override
        public Stream<Listener> getListeners() {
            return listeners.stream();
        }
    }

    /**
     * The abbreviation fills both name fields. With data, the trace holds depth 10 and then depth
     * 5, out of order. Without data, the trace is empty.
     */
    private static Curve curve(int id, String abr, boolean withData) {
        List<Curve.CurveValue> trace = withData ? List.of(new Curve.CurveValue(10, 1), new Curve.CurveValue(5, 2)) : List.of();
        return new Curve(id, trace, abr, abr, null, null, null);
    }

    @Test
    void joinsCurvesCountsAndListenersOfAllServices() {
        Curve gr1 = curve(1, "GR", true), empty = curve(2, "SP", false), gr2 = curve(3, "GR", true), dt = curve(4, "DT", true);
        ListService db = new ListService(gr1, empty);
        ListService witsml = new ListService(gr2, dt);
        WellCurveService combined = new CombinedWellCurveService(db, witsml);

        assertEquals(List.of(gr1, empty, gr2, dt), combined.getCurves());
        // The SP curve, built without data, is dropped here and is not counted, so a curve with an
        // empty trace is not active. That leaves 3 active curves.
        assertEquals(List.of(gr1, gr2, dt), combined.getCurves(true));
        assertEquals(List.of(gr1, gr2), combined.getCurves("GR"));
        assertEquals(3, combined.getCurveCount());
        assertEquals(7, combined.getWellID());
        // The top and base are the smallest and largest trace depths, 5 and 10, even though the
        // trace lists 10 first.
        assertEquals(5.0, gr1.getTopDepth());
        assertEquals(10.0, gr1.getBaseDepth());

        WellCurveService.Listener l = () -> { };
        combined.addListener(l);
        assertEquals(List.of(l), combined.getListeners().toList());
        // One addListener call on the combined service also registers the listener with the second
        // service, and deleteListener removes it from the first service too.
        assertEquals(1, witsml.getListeners().count());
        combined.deleteListener(l);
        assertEquals(0, db.getListeners().count());
    }
}
