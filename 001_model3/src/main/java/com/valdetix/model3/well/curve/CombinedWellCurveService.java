package com.valdetix.model3.well.curve;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * The curves of several services of the same well seen as one service: the lists are joined in the
 * order the services were given, and listeners are registered with every service.
 */
public class CombinedWellCurveService implements WellCurveService {

    private final List<WellCurveService> services;

    public CombinedWellCurveService(WellCurveService... services) {
        // A fixed snapshot of the services; a null service makes List.copyOf throw
        // NullPointerException.
        this.services = List.copyOf(Arrays.asList(services));
    }

    @Override
    public List<Curve> getCurves(boolean activeOnly) {
        List<Curve> curves = new ArrayList<>();
        // A curve held by more than one service appears more than once. Each call builds a new
        // list.
        services.forEach(s -> curves.addAll(s.getCurves(activeOnly)));
        return curves;
    }

    @Override
    public List<Curve> getCurves(String abr) {
        List<Curve> curves = new ArrayList<>();
        services.forEach(s -> curves.addAll(s.getCurves(abr)));
        return curves;
    }

    @Override
    public int getCurveCount() {
        return services.stream().mapToInt(WellCurveService::getCurveCount).sum();
    }

    /**
     * @return the well ID of the first service, or 0 when there is none.
     */
    @Override
    public int getWellID() {
        // The services are taken to belong to the same well, so the first one speaks for all.
        return services.isEmpty() ? 0 : services.get(0).getWellID();
    }

    @Override
    public void addListener(Listener l) {
        services.forEach(s -> s.addListener(l));
    }

    @Override
    public void deleteListener(Listener l) {
        services.forEach(s -> s.deleteListener(l));
    }

    /**
     * Each listener once, even though it is registered with every service.
     */
    @Override
    public Stream<Listener> getListeners() {
        // distinct uses Listener equals, so a listener added through this class is listed once.
        return services.stream().flatMap(WellCurveService::getListeners).distinct();
    }
}
