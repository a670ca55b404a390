package com.valdetix.model3.well.curve;

import java.util.List;
import java.util.stream.Stream;

/**
 * The log curves of one well.
 */
public interface WellCurveService {

    interface Listener {
        void curveListUpdated();
    }

    /**
     * With activeOnly set, curves that are not active (Curve.isActive) are left out.
     */
    List<Curve> getCurves(boolean activeOnly);

    /**
     * @return the active curves with this abbreviation.
     */
    List<Curve> getCurves(String abr);

    /**
     * @return the number of active curves.
     */
    int getCurveCount();

    int getWellID();

    void addListener(Listener l);

    void deleteListener(Listener l);

    /**
     * CombinedWellCurveService lists each listener once.
     */
    Stream<Listener> getListeners();

    /**
     * @return all curves, active or not.
     */
    default List<Curve> getCurves() {
        return getCurves(false);
    }
}
