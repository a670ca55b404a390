/*
 * Serves the curves of one well by fetching them from a WITSML server, as described by the headers
 * held in a WitsmlCurveHeaderService. It registers as that service's listener, so any header
 * change refetches all curves and then notifies this service's own listeners; refresh does the
 * same on demand. A failed fetch leaves the map empty and keeps the exception for
 * getServerException instead of throwing it.
 */
package com.valdetix.model3.well.curve;

import com.valdetix.model3.external.WebServiceDescription;
import com.valdetix.model3.external.WebServiceDescriptionService;
import com.valdetix.model3.external.WebServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import util.listener.WeakListenerList;

public class WitsmlCurveService implements WellCurveService, WitsmlCurveHeaderService.Listener
{
    private final static Logger LOGGER = Logger.getLogger(WitsmlCurveService.class.getName());

    private final int wellID;
    private final WitsmlCurveHeaderService curveHeaderService;
    private final WebServiceDescriptionService wsService;
    private final Map<Integer, Curve> curves;

    /** Load curves from the WITSML server into memory
     * @param wellID wellID of the well associated to the service
     */
    public WitsmlCurveService(int wellID, WitsmlCurveHeaderService curveHeaderService, WebServiceDescriptionService wsService)
    {
        this.curves = new HashMap<>();
        this.wellID = wellID;
        this.curveHeaderService = curveHeaderService;
        // Checked before registering, so this service never listens to headers of another well.
        if (curveHeaderService.getWellID() != wellID)
            throw new IllegalStateException("WellID mismatch in WitsmlCurveService init");
        curveHeaderService.addListener(this);
        // Must be set before initCurves, which looks up the server description through it.
        this.wsService = wsService;
        initCurves();
    }

    private void initCurves()
    {
        List<WitsmlCurveHeader> witsmlCurveHeaders = curveHeaderService.getWitsmlCurveHeaders();
        if (witsmlCurveHeaders.isEmpty())
        {
            curves.clear();
            return;
        }

        // Takes the server ID from the first header only and uses that server for every header.
        int serverID = witsmlCurveHeaders.get(0).serverID();
        WebServiceDescription serviceDescription = wsService.getServiceDescription(serverID)
                                                            .orElseThrow(()->new RuntimeException("WITSML web service with ID " + serverID + " not found"));
        WitsmlHandler witsml = new WitsmlHandler(serviceDescription);
        witsml.setCredentials(WebServices.getCredentials(serviceDescription));

        try
        {
            List<Curve> curveList = witsml.getCurves(witsmlCurveHeaders);
            // The map is cleared only after the fetch returns, so a successful fetch replaces the
            // old curves and clears any cached error.
            curves.clear();
            for (Curve curve : curveList)
                curves.put(curve.getID(), curve);
            LOGGER.log(Level.INFO, "Initialised " + curves.size() + " curves");
            cachedException = null;
        }
        catch (WitsmlException ex)
        {
            LOGGER.log(Level.WARNING,ex.getMessage());
            curves.clear();
            cachedException = ex;
        }
    }

    // Cache the last exception, if any, produced by the WITSML server
    private WitsmlException cachedException;
    /**
     * Set by each failed fetch and cleared by each successful one.
     */
    public WitsmlException getServerException() {return cachedException;}

    @Override
    public void curveHeadersUpdated() {initCurves(); listenerList.notify(Listener::curveListUpdated);}

    @Override
    public int getWellID() {return wellID;}

     @Override
    public int getCurveCount()
    {
        return (int) curves.values().stream().filter(Curve::isActive).count();
    }

    @Override
    public List<Curve> getCurves(boolean activeOnly)
    {
        return curves.values().stream().filter(activeOnly?Curve::isActive:curve->true)
                     .collect(Collectors.toCollection(ArrayList::new));
    }

    @Override
    public List<Curve> getCurves(String abr)
    {
        return curves.values().stream().filter(curve -> curve.isActive() && curve.getAbr().equals(abr)).toList();
    }

    public void refresh()
    {
        initCurves();
        listenerList.notify(Listener::curveListUpdated);
    }

    /* Listener management */
    private final WeakListenerList<Listener> listenerList  = new WeakListenerList<>();
    @Override
    public void addListener(Listener l)
    {
        listenerList.addListener(l);
    }
    @Override
    public void deleteListener(Listener l)
    {
        listenerList.deleteListener(l);
    }
    @Override
    public Stream<Listener> getListeners()
    {
        return listenerList.stream();
    }
}
