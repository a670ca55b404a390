/*
 * Holds a workspace copy of a well, optionally linked to a database well through link, and tracks
 * a status for each kind of data it carries. A status refresh starts at updateStatus and passes to
 * per-type update methods. Each of those compares the workspace items with each other, then with
 * the linked well's items, and merges the results into a DTMonitor kept in the nested monitors
 * map. The fill methods copy data from the linked well into the workspace, store writes workspace
 * data into it, and deleteLinkData removes data on the database side. setLink, store and both
 * fillData variants clear the monitors and then refresh statuses, because a monitor recomputes its
 * cached depth range only while its status is UNKNOWN.
 */
package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.audit.AuditImpl;
import com.valdetix.model3.well.SectionType;
import com.valdetix.model3.well.analysis.hdr.AbundanceScheme;
import com.valdetix.model3.well.analysis.hdr.AbundanceSchemeServiceImpl;
import com.valdetix.model3.well.curve.Curve;
import com.valdetix.model3.well.curve.Curves;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

import javax.swing.SwingUtilities;

import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;

import util.InvalidFieldException;
import util.MatchData;
import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.exception.StackError;
import util.status.DTMonitor;
import util.status.MergeStatus;
import util.status.SbugsStatus;

/**
 * Class to represent a well in the workspace. Contents of the well can be varied, and divergent from their
 * corresponding versions in the database. WsWells can be saved to the database, which replaces the database version
 * with contents from the workspace (depending on what user has selected for saving).
 */
public class WsWell extends Well implements SbugsStatus {

    /**
     * The database well this workspace well is matched to, or null when unmatched. With null, the
     * status methods check items only within the workspace and store throws; the fill and delete
     * methods read from it.
     */
    Well link = null;
    /**
     * Status monitors keyed first by interpretation ID, then by data type; non-interpretation
     * types always sit under key 0. getMonitor creates entries on demand, and removeMonitor or
     * resetDataMonitors drops them.
     */
    HashMap<Integer, HashMap> monitors = new HashMap<>();
    private static final Logger LOGGER = Logger.getLogger(WsWell.class.getName());

    /**
     * File name recorded for the well: the file-based constructor shortens it, and the XML
     * constructor stores it as given.
     */
    public String fileName;

    /**
     * Constructor for creating new wells in the workspace.
     *
     * @param ws     the workspace
     * @param wellID the wellID, 0 is OK
     * @param header a wellHeader to construct well from
     * @throws SQLException if database access errors
     * @throws SBException data error
     */
    WsWell(SBdb ws, int wellID, String fileName, com.valdetix.model3.well.WellHeader header) throws SQLException, SBException, SBPermissionException {
        super(ws, wellID);

        // Workspace wells exist only in a disconnected model, so a connected SBdb is rejected
        // before any header or file name is set.
        if (ws.isConnected())
            throw new IllegalArgumentException("Attempt to create WsWell in connected model");

        // A null header leaves header as the superclass constructor set it.
        if (header != null)
            this.header = new WellHeader(header);
        if (fileName != null) {
            String temp;
            // Only the part from the last backslash onwards is kept, prefixed with "..":
            // "C:\wells\A1.xml" gives "\A1.xml" and then "..\A1.xml". A name without a backslash
            // gets ".." put directly in front, an empty name stays empty, and a null name leaves
            // fileName null.
            if (fileName.contains("\\")) {
                temp = fileName.substring(fileName.lastIndexOf('\\'));
            } else temp = fileName;
            if (temp.length() > 0) this.fileName = ".." + temp;
            else this.fileName = fileName;
        }
    }

    /**
     * Return the link.
     *
     * @return this well's link
     */
    public Well getLink() {
        return link;
    }

    /**
     * Gets the data monitor for the requested type.
     *
     * @param interpID the interpretation ID, use if data type is interpretation
     * @param dataType the data type monitor. Interp data types apply the interpID parameter, non-interp types get a
     *                 general monitor (interpID parameter ignored)
     * @return the DTMonitor
     */
    public DTMonitor getMonitor(int interpID, int dataType) throws SBException {
        // Non-interpretation types share one monitor per type whatever interpID the caller passes,
        // so they are folded onto key 0. For example, getMonitor(7, DTCORES) returns the same
        // object as getMonitor(0, DTCORES).
        if (!SBdb.isInterpDataType(dataType))
            interpID = 0;

        // Both map levels are created lazily, so the method never returns null. The outer map
        // holds raw HashMaps, which are read here as DTMonitor maps.
        HashMap<Integer, DTMonitor> map = monitors.get(interpID);
        if (map == null) {
            map = new HashMap<>();
            monitors.put(interpID, map);
        }
        DTMonitor monitor = map.get(dataType);
        if (monitor == null) {
            monitor = new DTMonitor();
            map.put(dataType, monitor);
        }
        return monitor;
    }

    /**
     * Uses the same key folding as getMonitor, so removing a non-interpretation type with any
     * interpID drops the shared monitor. A missing inner map is ignored, and the next getMonitor
     * for the type builds a new monitor.
     */
    void removeMonitor(int interpID, int dataType) throws SBException {
        if (!SBdb.isInterpDataType(dataType))
            interpID = 0;

        HashMap<Integer, DTMonitor> map = monitors.get(interpID);
        if (map == null) return;
        map.remove(dataType);
    }

    /**
     * Remove an interp from the well. Data contained in interp is lost.
     *
     * @param hdr the interp to remove
     * @throws SBException if error in Well.removeInterp()
     */
    public void removeInterp(InterpHdr hdr) throws SBException {
        // The interp is looked up by the header's ID, so the header passed in does not have to be
        // the object the well holds.
        WellInterp wellInterp = super.getInterp(hdr.getInterpID());
        super.removeInterp(wellInterp);
    }

    /**
     * Constructor used to hold the meta-data from the database for use in merge dialog
     * or simply duplicate a database well for further changes/editing in the workspace
     */
    WsWell(SBdb ws, Well well) throws SQLException, SBException, SBPermissionException {
        // Copies the database well's ID, header and interpretations, then ties each workspace
        // interp header to the database interp with the same ID. Later status and store calls find
        // their counterpart through getLink.
        super(ws, well.getWellID());
        link = well;
        header = new WellHeader(well.getHeader().getWellHeaderCopy());
        // Both sides load their interps before the pairing loop, because link.getInterp is asked
        // for each workspace interp's ID.
        loadInterps();
        link.loadInterps();
        Iterator<WellInterp> it = getInterpIterator();
        while (it.hasNext()) {
            WellInterp wellInterp = it.next();
            wellInterp.getHeader().setLink(link.getInterp(wellInterp.interpID).getHeader());
        }
    }

    /**
     * With no interval list, the monitor is marked UNKNOWN with no data and nothing else runs.
     * Otherwise each interval or qualifier is checked against the workspace list and then, unless
     * that gave CONFLICT, against the linked well's intervals. The monitor status is the merge of
     * all of them.
     */
    public void updateLithologyStatus(boolean reloadRange) throws SBException, SQLException {
        DTMonitor monitor = getMonitor(0, SBdb.DTLITHOLOGY);

        if (lithIntervals == null) {
            monitor.setStatus(UNKNOWN);
            monitor.setHasData(false);
            return;
        }
        LOGGER.log(Level.FINE, "WsWell " + getWellName() + " updating lithology status...");

        // Setting UNKNOWN forces getNonInterpDataRange to recompute the depth range for this
        // monitor and for its linked twin.
        if (monitor != null && reloadRange) {
            monitor.setStatus(UNKNOWN);
            if (monitor.getLink()!= null)
                monitor.getLink().setStatus(UNKNOWN);
        }
        getNonInterpDataRange(SBdb.DTLITHOLOGY, getWellUnits());

        if (lithIntervals.size() > 0) {
            // The monitor is reset to UNKNOWN before the merge, so a NODATA or other status left
            // by the range refresh takes no part; each item's status is folded in with
            // MergeStatus.merge.
            monitor.setStatus(UNKNOWN);
            for (int i = 0; i < lithIntervals.size(); i++) {
                LithBase lith = lithIntervals.get(i);
                // Qualifiers and plain intervals get the same two-step check. The comparison with
                // the linked well is skipped when it holds no lithology intervals.
                if (lith instanceof LithQualifier) {
                    LithQualifier qual = (LithQualifier) lith;
                    qual.updateStatus(lithIntervals, false);
                    if (qual.status != CONFLICT && link != null && link.getLithIntervals().size()>0)
                      qual.updateStatus(link.getLithIntervals(), true);
                } else {
                    lith.updateStatus(lithIntervals, false);
                    if (lith.status != CONFLICT && link != null && link.getLithIntervals().size()>0)
                       lith.updateStatus(link.getLithIntervals(), true);
                }
                monitor.setStatus(MergeStatus.merge(monitor.getStatus(), lith.status));
            }
        }
    }

    /**
     * Does nothing when there is no core list. Each cored interval is compared with the workspace
     * cores, then with the linked well's cores unless that first pass gave CONFLICT. The results
     * are merged into the DTCORES monitor.
     */
    public void updateCoreStatus(boolean reloadRange) throws SBException, SQLException {
        if (getCores() == null) return;
        LOGGER.log(Level.FINE, "WsWell " + getWellName() + " updating Cores status...");

        DTMonitor monitor = getMonitor(0, SBdb.DTCORES);
        if (reloadRange) {
            monitor.setStatus(UNKNOWN);
            if (link != null && monitor.getLink() != null)
                monitor.getLink().setStatus(UNKNOWN);
        }
        getNonInterpDataRange(SBdb.DTCORES, getWellUnits());

        if (getCores().getSize() > 0) {
            monitor.setStatus(UNKNOWN);
            for (CoredInterval core : getCores().getList()) {
                core.updateStatus(getCores());
                if (link != null && core.status != CONFLICT)
                     core.updateStatus(link.getCores());
                monitor.setStatus(MergeStatus.merge(monitor.getStatus(), core.status));
            }
        }
    }

    /**
     * A workspace curve counts as STORED when the linked well has a curve with an equal sort
     * entry, and NOTSTORED otherwise; without a link every curve is NOTSTORED. The monitor status
     * is the merge over all curves, and an empty curve set leaves it as the range refresh set it.
     */
    public void updateCurvesStatus(boolean reloadRange) throws SBException, SQLException {
        if (curves == null)
            return;
        LOGGER.log(Level.FINE, "WsWell " + getWellName() + " updating curves status...");

        DTMonitor monitor = getMonitor(0, SBdb.DTLOGDATA);
        if (reloadRange) {
            monitor.setStatus(UNKNOWN);
            if (link !=  null && monitor.getLink() != null)
                monitor.getLink().setStatus(UNKNOWN);
        }
        getNonInterpDataRange(SBdb.DTLOGDATA, getWellUnits());

        if (!curves.getCurves().isEmpty()) {
            monitor.setStatus(UNKNOWN);
            Iterator it = curves.getCurves().iterator();
            while (it.hasNext()) {
                Curve curve = (Curve) it.next();
                Color curveStatus = NOTSTORED;
                if (link != null) {
                    // The workspace curve's sort entry uses the abbreviation of the database log
                    // definition linked to its own, or its own abbreviation when there is none. A
                    // curve whose abbreviation differs between the two sides can therefore still
                    // match; the database curve always uses its own abbreviation.
                    LogDef linkedLogDef = db.getLogDef(curve.getAbr()).getLink();
                    String curveAbr = linkedLogDef != null ? linkedLogDef.getAbr() :
                            curve.getAbr();
                    Iterator iterator = link.getCurves().getCurves().iterator();
                    while (iterator.hasNext()) {
                        Curve linkCurve = (Curve) iterator.next();
                        if (linkCurve.getSortEntry(linkCurve.getAbr()).equals(curve.getSortEntry(curveAbr))) {
                            curveStatus = STORED;
                            break;
                        }
                    }
                }
                monitor.setStatus(MergeStatus.merge(monitor.getStatus(), curveStatus));
            }
        }
        return;
    }

    /**
     * Runs only when linked. Before each header is compared with the database headers, its
     * abundance and environment scheme IDs are set to -1 when none of its analyses carry that kind
     * of data. For example, a header with an environment scheme whose analyses all have zero
     * proximal and distal values loses that scheme.
     */
    public void updateAnalystHeadersStatus() throws SQLException, SBException {
        if (link == null) return;
        // The database headers are read before loadAnalystHeaders runs on the workspace side.
        List<AnalystHeader> dbHdrs = link.getAnalystHeaders();
        loadAnalystHeaders();
        if (!getAnalystHeaders().isEmpty())
            LOGGER.log(Level.FINE, "WsWell " + getWellName() + " updating analyst header status...");
        for (AnalystHeader hdr : getAnalystHeaders()) {
            if (hdr.getAbnSchID() > 0 || hdr.getEnvSchID() > 0) {
                boolean hasAbn = false;
                boolean hasEnv = false;
                // The scan over this header's analyses stops once both kinds of data have been
                // seen.
                for (Smpdtl dtl : this.getAnalyses(hdr.getDiscID(), hdr.getAnalyst(), hdr.getAnalyNumber())) {
                    if (dtl.getProximal() > 0 || dtl.getDistal() > 0) hasEnv = true;
                    if (dtl.hasSemiQuantData(null) != null) hasAbn = true;
                    if (hasAbn && hasEnv) break;
                }

                if (!hasAbn) hdr.setAbnScheme(-1);
                if (!hasEnv) hdr.setEnvScheme(-1);
            }
            hdr.updateStatus(dbHdrs);
        }
    }

    /**
     * Without linked points, a non-empty workspace list becomes NOTSTORED and an empty one keeps
     * its previous status. In both cases the monitor copies the list's status at the end.
     */
    public void updateTVDStatus(boolean reloadRange) throws SBException, SQLException {
        if (TVD == null) return;
        LOGGER.log(Level.FINE, "WsWell " + getWellName() + " updating TVD status...");

        DTMonitor monitor = getMonitor(0, SBdb.DTTVD);
        if (monitor != null && reloadRange) {
            monitor.setStatus(UNKNOWN);
            if (monitor.getLink() != null)
                monitor.getLink().setStatus(UNKNOWN);
        }
        getNonInterpDataRange(SBdb.DTTVD, getWellUnits());
        boolean stored = false;
        boolean conflict = false;
        boolean notstored = false;

        // Points are paired by drilled depth within 0.0029. At a matching depth the TVD difference
        // decides between stored and conflict; a workspace point with no matching depth is not
        // stored. The scan stops at the first conflict.
        if (link != null && link.getTVDlist(false) != null && !link.getTVDlist(false).getList().isEmpty()) {
            for (TVDepth wsTVDepth : TVD.getList()) {
                boolean matched = false;
                for (TVDepth dbTVDepth : link.getTVDlist(false).getList()) {
                    if (Math.abs(dbTVDepth.getDDepth() - wsTVDepth.getDDepth()) < 0.0029f) {
                        // The absolute difference is used, so a TVD differing by 0.0029 or more
                        // in either direction gives a conflict.
                        if (Math.abs(wsTVDepth.getTVDepth() - dbTVDepth.getTVDepth()) < 0.0029f) {
                            stored = true;
                        } else {
                            conflict = true;
                        }
                        matched = true;
                        break;
                    }
                }
                if (!matched) {
                    notstored = true;
                }
                if (conflict) {
                    break;
                }
            }
            // Example: workspace points at drilled depths 100 and 200, and a linked survey holding
            // only depth 100 with a TVD within 0.0029, give stored and notstored, so PARTSTORED.
            // If the linked TVD at 100 differed by 0.01, the scan would stop with CONFLICT. An
            // empty workspace list sets no flag and keeps its status.
            if (conflict)
                TVD.setStatus(CONFLICT);
            else if (stored && notstored) {
                TVD.setStatus(PARTSTORED);
            } else if (notstored && !stored)
                TVD.setStatus(NOTSTORED);
            else if (stored && !notstored)
                TVD.setStatus(STORED);
        } else if (TVD.getSize() > 0)
            TVD.setStatus(NOTSTORED);
        monitor.setStatus(TVD.getStatus());
    }

    /**
     * Follows the same rules as updateTVDStatus: matched depths give CONFLICT, PARTSTORED,
     * NOTSTORED or STORED, an unlinked non-empty list gives NOTSTORED, and the monitor takes the
     * list's status.
     */
    public void updateTWTStatus(boolean reloadRange) throws SBException, SQLException {
        if (TWT == null) return;
        LOGGER.log(Level.FINE, "WsWell " + getWellName() + " updating TWT status...");

        DTMonitor monitor = getMonitor(0, SBdb.DTTWT);
        if (monitor != null && reloadRange) {
            monitor.setStatus(UNKNOWN);
            if (monitor.getLink() != null)
                monitor.getLink().setStatus(UNKNOWN);
        }
        getNonInterpDataRange(SBdb.DTTWT, getWellUnits());
        boolean stored = false;
        boolean conflict = false;
        boolean notstored = false;

        // This mirrors updateTVDStatus, pairing by depth within 0.0029 and stopping at the first
        // conflict.
        if (link != null && link.getTWTlist() != null && !link.getTWTlist().getList().isEmpty()) {
            for (TWTDepth wsTWTDepth : TWT.getList()) {
                boolean matched = false;
                for (TWTDepth dbTWTDepth : link.getTWTlist().getList()) {
                    if (Math.abs(dbTWTDepth.getDepth() - wsTWTDepth.getDepth()) < 0.0029f) {
                        // Same absolute comparison as the TVD case: a workspace TWT differing by
                        // 0.0029 or more in either direction is a conflict.
                        if (Math.abs(wsTWTDepth.getTWT() - dbTWTDepth.getTWT()) < 0.0029f) {
                            stored = true;
                        } else {
                            conflict = true;
                        }
                        matched = true;
                        break;
                    }
                }
                if (!matched) {
                    notstored = true;
                }
                if (conflict) {
                    break;
                }
            }
            // An empty workspace TWT list with linked values sets no flag, so the list keeps the
            // status it had.
            if (conflict)
                TWT.setStatus(CONFLICT);
            else if (stored && notstored) {
                TWT.setStatus(PARTSTORED);
            } else if (notstored && !stored)
                TWT.setStatus(NOTSTORED);
            else if (stored && !notstored)
                TWT.setStatus(STORED);
        } else if (TWT.getSize() > 0)
            TWT.setStatus(NOTSTORED);
        monitor.setStatus(TWT.getStatus());
    }

    /**
     * Does nothing without a casing list. Each casing point is compared with the workspace casing,
     * then with the linked casing unless already CONFLICT, and the results are merged into the
     * DTCASING monitor.
     */
    public void updateCasingStatus(boolean reloadRange) throws SBException, SQLException {
        if (casing == null) return;
        LOGGER.log(Level.FINE, "WsWell " + getWellName() + " updating Casing status...");

        DTMonitor monitor = getMonitor(0, SBdb.DTCASING);
        if (monitor != null && reloadRange) {
            monitor.setStatus(UNKNOWN);
            if (link != null && monitor.getLink() != null)
                monitor.getLink().setStatus(UNKNOWN);
        }
        getNonInterpDataRange(SBdb.DTCASING, getWellUnits());
        if (casing.getSize() > 0) {
            monitor.setStatus(UNKNOWN);
            for (int i = 0; i < casing.getSize(); i++) {
                CasingPoint casingPoint = casing.getCasingPoint(i);
                casingPoint.updateStatus(casing);
                if (link != null && casingPoint.status != CONFLICT)
                   casingPoint.updateStatus(link.getCasing());
                monitor.setStatus(MergeStatus.merge(monitor.getStatus(), casingPoint.status));
            }
        }
    }

    /**
     * Runs only when at least one sample has a non-empty lithology, and samples without one are
     * left out of the merge. Each lithology is compared with the lithology of its sample's linked
     * database sample, or with null when the well or the sample is unlinked.
     */
    public void updateSampleLithologyStatus(boolean reloadRange) throws SBException, SQLException {
        if (getSamples() == null) return;
        boolean found = false;
        for (Sample sample : getSamples()) {
            if (sample.getLithology() != null && !sample.getLithology().lithology.isEmpty()) {
                found = true;
                break;
            }
        }
        if (!found) return;
        LOGGER.log(Level.FINE, "WsWell " + getWellName() + " updating sample lithology status...");

        DTMonitor monitor = getMonitor(0, SBdb.DTSAMPLELITH);
        if (monitor != null && reloadRange) {
            monitor.setStatus(UNKNOWN);
            if (link != null && monitor.getLink() != null)
                monitor.getLink().setStatus(UNKNOWN);
        }
        getNonInterpDataRange(SBdb.DTSAMPLELITH, getWellUnits());

        if (getSamples().size() > 0) {
            monitor.setStatus(UNKNOWN);
            for (int i = 0; i < getSamples().size(); i++) {
                Sample sample = getSamples().get(i);
                if (sample.getLithology() != null && !sample.getLithology().getLithology().isEmpty())
                    monitor.setStatus(MergeStatus.merge(monitor.getStatus(), sample.getLithology().getStatus(
                            link != null && sample.link != null ? sample.link.getLithology() : null)));
            }
        }
    }

    /**
     * Each marker is compared with the workspace markers, then with the linked well's markers
     * unless already CONFLICT, and the results are merged into the DTMARKERS monitor.
     */
    public void updateMarkersStatus(boolean reloadRange) throws SBException, SQLException {
        if (markers == null) return;
        LOGGER.log(Level.FINE, "WsWell " + getWellName() + " updating marker status...");

        DTMonitor monitor = getMonitor(0, SBdb.DTMARKERS);
        if (monitor != null && reloadRange) {
            monitor.setStatus(DTMonitor.UNKNOWN);
            if (monitor.getLink() != null)
                monitor.getLink().setStatus(DTMonitor.UNKNOWN);
        }
        getNonInterpDataRange(SBdb.DTMARKERS, getWellUnits());
        if (markers.getSize() > 0) {
            monitor.setStatus(UNKNOWN);
            for (int i = 0; i < markers.getSize(); i++) {
                SeismicMarker marker = markers.get(i);
                marker.updateStatus(markers);
                if (link != null && marker.status != CONFLICT)
                    marker.updateStatus(link.markers);
                monitor.setStatus(MergeStatus.merge(monitor.getStatus(), marker.status));
            }
        }
    }

    /**
     * Full refresh: header, analyst headers, samples and analyses, every interpretation, then each
     * non-interpretation type. Every call passes true, so all cached ranges are recomputed. The
     * linked well's interps are loaded before the interp loop so updateInterpStatus can look them
     * up.
     */
    public void updateStatus() throws SQLException, SBException {
        updateHeaderStatus();
        updateAnalystHeadersStatus();
        updateSampleStatus(true);
        if (link != null) link.loadInterps();
        Iterator<WellInterp> it = getInterpIterator();
        while (it.hasNext())
            updateInterpStatus(it.next(), getWellUnits());
        updateCoreStatus(true);
        updateCasingStatus(true);
        updateMarkersStatus(true);
        updateTVDStatus(true);
        updateTWTStatus(true);
        updateLithologyStatus(true);
        updateSampleLithologyStatus(true);
        updateCurvesStatus(true);
    }

    /**
     * Refreshes only the given types. The four DT...BS types share one pass per call, because each
     * goes through updateAllBCMStatus; the three zone types likewise share one pass through
     * updateAllZonesStatus. The five sample and discipline types share one updateSampleStatus
     * call. An unrecognised non-interpretation type throws SBException.
     */
    public void updateStatus(Set<Integer> dTypes) throws SQLException, SBException {
        boolean samplesUpdated = false;
        boolean allBCMUpdated = false;
        boolean allZonesUpdated = false;

        for (Integer i : dTypes)
            if (SBdb.isInterpDataType(i)) {
                switch (i) {
                    case SBdb.DTMICROBS:
                    case SBdb.DTNANNOBS:
                    case SBdb.DTPALYBS:
                    case SBdb.DTMACROBS:
                        // continue moves to the next type in the set, so a second type of the same
                        // group in one call does no work.
                        if (allBCMUpdated) continue;
                        allBCMUpdated = true;
                        break;
                    case SBdb.DTCHRONO:
                    case SBdb.DTBIOZONE:
                    case SBdb.DTLITHOSTRAT:
                        if (allZonesUpdated) continue;
                        allZonesUpdated = true;
                        break;
                }
                // Interpretation types outside the two groups fall through the switch and are
                // refreshed for every interp each time they appear.
                Iterator<WellInterp> it = getInterpIterator();
                while (it.hasNext())
                    updateInterpTypeStatus(it.next(), i, getWellUnits());
            } else
                switch (i) {
                    case SBdb.DTCORES:
                        updateCoreStatus(true);
                        break;
                    case SBdb.DTCASING:
                        updateCasingStatus(true);
                        break;
                    case SBdb.DTMARKERS:
                        updateMarkersStatus(true);
                        break;
                    case SBdb.DTLITHOLOGY:
                        updateLithologyStatus(true);
                        break;
                    case SBdb.DTSAMPLELITH:
                        updateSampleLithologyStatus(true);
                        break;
                    case SBdb.DTLOGDATA:
                        updateCurvesStatus(true);
                        break;
                    case SBdb.DTTVD:
                        updateTVDStatus(true);
                        break;
                    case SBdb.DTTWT:
                        updateTWTStatus(true);
                        break;
                    case SBdb.DTNANNO:
                    case SBdb.DTMICRO:
                    case SBdb.DTPALY:
                    case SBdb.DTMACRO:
                    case SBdb.DTSAMPLES:
                        if (!samplesUpdated) {
                            updateSampleStatus(true);
                            samplesUpdated = true;
                        }
                        break;
                    default:
                        throw new SBException("Unrecognised data type is WsWell.updateStatus: " + i);
                }
    }

    /**
     * Does nothing with no samples. With refreshRange, the sample monitor and the four discipline
     * monitors are set UNKNOWN so their ranges are recomputed. Each sample starts NOTSTORED and
     * becomes CONFLICT when another workspace sample has the same sort entry. Otherwise it becomes
     * STORED, refined by updateStatus, when a linked database sample is functionally equivalent.
     */
    public void updateSampleStatus(boolean refreshRange) throws SBException, SQLException {
        if (getSamples().isEmpty()) return;
        LOGGER.log(Level.FINE, "WsWell " + getWellName() + " updating Sample status...");
        if (refreshRange) {
            DTMonitor monitor = getMonitor(0, SBdb.DTSAMPLES);
            monitor.setStatus(UNKNOWN);
            monitor = getMonitor(0, SBdb.DTNANNO);
            monitor.setStatus(UNKNOWN);
            monitor = getMonitor(0, SBdb.DTMICRO);
            monitor.setStatus(UNKNOWN);
            monitor = getMonitor(0, SBdb.DTPALY);
            monitor.setStatus(UNKNOWN);
            monitor = getMonitor(0, SBdb.DTMACRO);
            monitor.setStatus(UNKNOWN);
        }
        getNonInterpDataRange(SBdb.DTSAMPLES, getWellUnits());
        getNonInterpDataRange(SBdb.DTMICRO, getWellUnits());
        getNonInterpDataRange(SBdb.DTNANNO, getWellUnits());
        getNonInterpDataRange(SBdb.DTPALY, getWellUnits());
        getNonInterpDataRange(SBdb.DTMACRO, getWellUnits());
        // The linked well's analyses are loaded before samples and analyses are compared with
        // their database counterparts.
        if (link != null) link.loadAnalyses();

        // The reset comes after the range refresh, so the merge below starts from UNKNOWN rather
        // than from a NODATA the refresh may have left.
        getMonitor(0, SBdb.DTSAMPLES).setStatus(UNKNOWN);

        for (Sample sample : getSamples()) {
            sample.status = Sample.NOTSTORED;
            for (Sample comp : getSamples())
                if (sample != comp && comp.getSortEntry().equals(sample.getSortEntry())) {
                    sample.status = Sample.CONFLICT;
                    break;
                }
            // The search does not stop at the first match, so when several database samples are
            // equivalent the last one becomes the link and supplies the refined status.
            if (link != null && sample.status != Sample.CONFLICT)
                for (Sample comp : link.getSamples())
                    if (sample.isFuncEquivalent(comp)) {
                        sample.status = SbugsStatus.STORED;
                        sample.updateStatus(comp);
                        sample.setLink(comp);
                    }
            // Links are cleared for NOTSTORED samples, and for every sample when the well has no
            // link. A CONFLICT sample of a linked well keeps whatever link it already held.
            if (sample.status == Sample.NOTSTORED)
                sample.setLink(null);
            else if (link == null)
                sample.setLink(null);

            DTMonitor monitor = getMonitor(0, SBdb.DTSAMPLES);
            monitor.setStatus(MergeStatus.merge(monitor.getStatus(), sample.getStatus()));
            monitor.setHasData(true);

            for (int j = 0; j < sample.analyses.size(); j++) {
                Smpdtl smpdtl = sample.analyses.get(j);

                // An analysis with no database counterpart, because its sample is unlinked or it
                // has no link of its own, is set NOTSTORED and checked only on its own. Otherwise
                // it is compared with its linked analysis.
                if (sample.link == null || (sample.link != null && smpdtl.link == null)) {
                    smpdtl.status = Smpdtl.NOTSTORED;
                    smpdtl.updateStatus();
                } else
                    smpdtl.updateStatus(smpdtl.link);

                // did2dtype turns the analysis' discipline ID into the data type of the discipline
                // monitor that receives its status.
                monitor = getMonitor(0, SBdb.did2dtype(smpdtl.getDiscID()));
                monitor.setStatus(MergeStatus.merge(monitor.getStatus(), smpdtl.getStatus()));
                monitor.setHasData(true);
            }
        }
    }

    /**
     * Drops every monitor, so the next getMonitor for any type creates a new one and the ranges
     * and statuses are rebuilt on the next update.
     */
    public void resetDataMonitors() {
        monitors.clear();
    }

    /**
     * Removes one interp's monitors for the given interpretation types; zero and
     * non-interpretation types are skipped.
     */
    public void resetInterpDataMonitors(Set<Integer> dataTypes, int interpID) throws SBException {
        Iterator<Integer> it = dataTypes.iterator();
        while (it.hasNext()) {
            int dType = it.next();
            if (dType == 0) continue;
            if (SBdb.isInterpDataType(dType))
                removeMonitor(interpID, dType);
        }
    }

    public DTMonitor getDataMonitor(int dType, char units, int interpID) throws SQLException, SBException {
        // A units value of 'D' is replaced by the well's own units before the range is formatted.
        if (units == 'D') units = getHeader().getWellUnits();

        DTMonitor monitor = getMonitor(interpID, dType);

        if (SBdb.isInterpDataType(dType)) {
            WellInterp interp = getInterp(interpID);
            // The range refresh receives the linked well's ID, or 0 when unlinked, and the monitor
            // returned is the same object filled by that refresh.
            getInterpDataRange(interp, link != null ? link.getWellID() : 0, dType, units);
        } else {
            getNonInterpDataRange(dType, units);
        }
        return monitor;
    }

    /**
     * Computes the range only while the monitor's status is UNKNOWN, so callers force a refresh by
     * setting UNKNOWN first. With no data, the status string becomes "(No data)" and the status
     * NODATA; otherwise both depths are formatted by SB.getDepthString and joined with " - ". When
     * linked, a twin monitor for the linked interp is created on demand and filled the same way.
     */
    public DTMonitor getInterpDataRange(WellInterp interp, int wellID, int dType, char units) throws SQLException, SBException {
        DTMonitor monitor = getMonitor(interp.interpID, dType);
        if (monitor.getStatus() == UNKNOWN)
            interp.refreshDataRange(wellID, dType, monitor);

        if (!monitor.isHasData()) {
            monitor.setStatusString("(No data)");
            monitor.setStatus(SbugsStatus.NODATA);
        } else {
            String range = SB.getDepthString(monitor.getDepthFrom(), units, 2, getType()) + " - " + SB.getDepthString(monitor.getDepthTo(), units, 2,
                    getType());
            monitor.setStatusString(range);
        }

        if (link != null) {
            if (monitor.getLink() == null)
                monitor.setLink(new DTMonitor());

            InterpHdr linkInterpHdr = interp.getHeader().getLink();
            // The twin is refreshed only when the workspace interp has a linked header. An
            // SBException from the linked side marks the twin as having no data instead of failing
            // the call.
            if (linkInterpHdr != null && monitor.getLink().getStatus() == UNKNOWN) {
                try {
                    link.getInterp(linkInterpHdr.getInterpID()).refreshDataRange(wellID, dType, monitor.getLink());
                } catch (SBException ex) {
                    monitor.getLink().setHasData(false);
                }
            }

            if (!monitor.getLink().isHasData()) {
                monitor.getLink().setStatusString("(No data)");
                monitor.getLink().setStatus(SbugsStatus.NODATA);
            } else {
                String range = SB.getDepthString(monitor.getLink().getDepthFrom(), units, 2, getType()) + " - "
                        + SB.getDepthString(monitor.getLink().getDepthTo(), units, 2, getType());
                monitor.getLink().setStatusString(range);
            }
        }
        return monitor;
    }

    /**
     * Uses the same caching and formatting as getInterpDataRange, for a non-interpretation type
     * under key 0, with the twin filled from the linked well's own range.
     */
    public DTMonitor getNonInterpDataRange(int dType, char units) throws SQLException, SBException {
        DTMonitor monitor = getMonitor(0, dType);
        if (monitor.getStatus() == UNKNOWN)
            refreshDataRange(dType, monitor);

        if (!monitor.isHasData()) {
            monitor.setStatusString("(No data)");
            monitor.setStatus(SbugsStatus.NODATA);
        } else {
            String range = SB.getDepthString(monitor.getDepthFrom(), units, 2, getType()) + " - " + SB.getDepthString(monitor.getDepthTo(), units, 2,
                    getType());
            monitor.setStatusString(range);
        }

        if (link != null) {
            if (monitor.getLink() == null)
                monitor.setLink(new DTMonitor());

            // A failure reading the linked well's range becomes "(No data)" on the twin rather
            // than an exception.
            if (monitor.getLink().getStatus() == UNKNOWN) {
                try {
                    link.refreshDataRange(dType, monitor.getLink());
                } catch (SBException ex) {
                    monitor.getLink().setHasData(false);
                }
            }
            if (!monitor.getLink().isHasData()) {
                monitor.getLink().setStatusString("(No data)");
                monitor.getLink().setStatus(SbugsStatus.NODATA);
            } else {
                String range = SB.getDepthString(monitor.getLink().getDepthFrom(), units, 2, getType()) + " - "
                        + SB.getDepthString(monitor.getLink().getDepthTo(), units, 2, getType());
                monitor.getLink().setStatusString(range);
            }
        }
        return monitor;
    }

    /**
     * Write Well data to XML. The data to be written depends on the requested data types.
     *
     * @param out       the writer
     * @param indent    the indent level
     * @param units     the units to use
     * @param dataTypes the set of types to store
     * @param files     map of references to files stored in zip root - should be empty to start
     * @throws java.io.IOException on file IO error
     * @throws SBException         in case of SeisBUGS error
     */
    public List<Integer> writeXML(BufferedWriter out, int indent, char units, Set<Integer> dataTypes, List<File> files)
            throws IOException, SBException, SQLException {
        // The header, analyst headers, samples and interps with data are written whatever
        // dataTypes holds; interps also receive dataTypes. Each selected non-interpretation block
        // follows. The returned user IDs are those reported by each written part, joined in write
        // order with repeats kept.
        String ind = SB.getXMLIndent(indent);
        List<Integer> userIDList = new LinkedList<>();

        out.write(ind + "<WellHeader>\n");
        userIDList.addAll(getHeader().writeXML(out, indent + 3));
        out.write(ind + "</WellHeader>\n");

        Iterator ita = getAnalystHeaderIterator();
        while (ita.hasNext()) {
            AnalystHeader analyHdr = (AnalystHeader) ita.next();
            out.write(ind + "<AnalystHeader DisciplineID=\"" + analyHdr.getDiscipline().getChar() + "\">\n");
            userIDList.addAll(analyHdr.writeXML(out, indent + 3, units));
            out.write(ind + "</AnalystHeader>\n");
        }

        for (int i = 0; i < getSamples().size(); i++) {
            Sample sample = getSamples().get(i);
            out.write(ind + "<Sample Label=\"" + SB.getXMLstring(sample.toString(getWellUnits())) + "\">\n");
            userIDList.addAll(sample.writeXML(out, indent + 3, getWellUnits(), files));
            out.write(ind + "</Sample>\n");
        }

        Iterator itWellInterp = getInterpIterator();
        while (itWellInterp.hasNext()) {
            WellInterp wellInterp = (WellInterp) itWellInterp.next();
            // An interp with no data is left out entirely rather than written as an empty element.
            if (wellInterp.hasData()) {
                out.write(ind + "<WellInterpretation Description=\"" + SB.getXMLstring(wellInterp.getHeader().getDescription()) + "\">\n");
                userIDList.addAll(wellInterp.writeXML(out, units, indent + 3, dataTypes));
                out.write(ind + "</WellInterpretation>\n");
            }
        }

        if (dataTypes.contains(SBdb.DTCASING))
            getCasing().writeXML(out, indent, units);
        // The core shift block is written right after the cores and only when cores are selected.
        if (dataTypes.contains(SBdb.DTCORES)) {
            getCores().writeXML(out, indent, units);
            getCoreShift().writeXML(out, indent, units);
        }
        if (dataTypes.contains(SBdb.DTMARKERS))
            getMarkers().writeXML(out, indent, units);
        if (dataTypes.contains(SBdb.DTTVD))
            getTVDlist(false).writeXML(out, indent, units);
        if (dataTypes.contains(SBdb.DTTWT))
            getTWTlist().writeXML(out, indent, units);

        if (dataTypes.contains(SBdb.DTLITHOLOGY)) {
            // intervals are written before qualifiers
            for (LithBase zone : getLithIntervals())
                if (!(zone instanceof LithQualifier)) zone.writeXML(out, indent, units);
            for (LithBase zone : getLithIntervals())
                if (zone instanceof LithQualifier) ((LithQualifier) zone).writeXML(out, indent, units);
        }

        // Curves are written only when a curve set exists.
        if (dataTypes.contains(SBdb.DTLOGDATA) && curves != null)
            curves.writeXML(out, indent);
        return userIDList;
    }

    /**
     * Creates a new well, loading data and settings, from a Well XML element.
     *
     * @param xml       the well XML element
     * @param dataTypes the set of types to be loaded
     * @param zip       the zip file from which the XML element was taken
     * @param fileName  the XML filename relative to the zip file
     * @throws SQLException                   on database error
     * @throws SBException                    if error parsing or generating the well
     */
    WsWell(SBdb db, Element xml, Set<Integer> dataTypes, ZipFile zip, String fileName, int wellID) throws SQLException, SBException, ParseException, SBPermissionException {
        // Parses header and file name, then analyst headers, samples, cores, core shift, casing,
        // markers, interpretations, lithology, TVD, TWT and wireline logs. dataTypes is changed in
        // place: each block found adds its type. The closing updateStatus(dataTypes) therefore
        // covers every type read, and it throws if the set holds an unrecognised
        // non-interpretation type.
        super(db, wellID);

        // The well name comes from the Name attribute; the rest of the header is parsed from the
        // WellHeader child.
        header.setWellName(xml.getAttributeValue("Name"));
        header.parseXML(xml.getChild("WellHeader"));
        this.fileName = fileName;

        // getDescendants searches the whole subtree, not only direct children, so elements with
        // these names are found at any depth.
        Iterator it = xml.getDescendants(new ElementFilter("AnalystHeader"));
        while (it.hasNext()) {
            Element elem = (Element) it.next();
            addAnalystHeader(new AnalystHeader(db, elem));
        }
        // The monitors are cleared once the analyst headers are read, before any data is parsed
        // into the well.
        resetDataMonitors();

        it = xml.getDescendants(new ElementFilter("Sample"));
        // Called only for its effect on the sample list; Sample.parseSample receives this well,
        // and a fresh Builder is used for each Sample element.
        getSamples();
        while (it.hasNext()) {
            Element elem = (Element) it.next();
            Sample.Builder builder = new Sample.Builder();
            Sample.parseSample(db, this, getType(), elem, dataTypes, zip, builder);
        }

        it = xml.getDescendants(new ElementFilter("CoredInterval"));
        while (it.hasNext()) {
            Element elem = (Element) it.next();
            getCores().add(new CoredInterval(db, elem));
            dataTypes.add(SBdb.DTCORES);
        }

        Element element = xml.getChild("CoreShift");
        if (element != null)
            coreShift = new Coreshift(db, element);

        it = xml.getDescendants(new ElementFilter("CasingPoint"));
        while (it.hasNext()) {
            Element elem = (Element) it.next();
            // getCasing is called on first use so the casing list exists before points are added.
            if (casing == null) getCasing();
            casing.add(new CasingPoint(db, elem));
            dataTypes.add(SBdb.DTCASING);
        }

        it = xml.getDescendants(new ElementFilter("SeismicMarker"));
        while (it.hasNext()) {
            Element elem = (Element) it.next();
            if (markers == null) getMarkers();
            markers.add(new SeismicMarker(db, elem));
            dataTypes.add(SBdb.DTMARKERS);
        }

        it = xml.getDescendants(new ElementFilter("WellInterpretation"));
        // The workspace interps are loaded first, so an interp from the XML can replace one with
        // the same ID.
        loadInterps();
        while (it.hasNext()) {
            Element elem = (Element) it.next();
            WellInterp wellInterp = new WellInterp(db, this, elem, dataTypes);
            LOGGER.log(Level.FINE, "Processing interp: " + wellInterp);

            // replace any interp already held with the same ID
            Iterator<WellInterp> wit = getInterpIterator();
            while (wit.hasNext()) {
                WellInterp interp = wit.next();
                if (interp.interpID == wellInterp.interpID) {
                    wit.remove();
                    break;
                }
            }
            interps.add(wellInterp);
            // Ranges for every interpretation type in the set are computed at once for the new
            // interp, in the monitor keyed by its ID.
            for (int dType : dataTypes)
                if (SBdb.isInterpDataType(dType))
                    wellInterp.refreshDataRange(wellID, dType, getMonitor(wellInterp.interpID, dType));
        }

        it = xml.getDescendants(new ElementFilter("LithologyInterval"));
        while (it.hasNext()) {
            Element elem = (Element) it.next();
            if (lithIntervals == null) getLithIntervals();
            // Intervals are inserted in a pass before qualifiers, and both go through
            // insertLithInterval.
            insertLithInterval(new LithInterval(db, elem));
            dataTypes.add(SBdb.DTLITHOLOGY);
        }

        it = xml.getDescendants(new ElementFilter("LithologyQualifier"));
        while (it.hasNext()) {
            Element elem = (Element) it.next();
            if (lithIntervals == null) getLithIntervals();
            LithQualifier qual = new LithQualifier(db, elem);
            insertLithInterval(qual);
            dataTypes.add(SBdb.DTLITHOLOGY);
        }

        it = xml.getDescendants(new ElementFilter("DeviationSurvey"));
        // The outer iterator is replaced by the TVDData iterator, so once every TVDData descendant
        // is read the outer loop ends. The result is one TVD list holding all TVDData points,
        // built only when a DeviationSurvey element exists.
        while (it.hasNext()) {
            TVD = new TVDList(db, false);
            it = xml.getDescendants(new ElementFilter("TVDData"));
            while (it.hasNext()) {
                Element elem = (Element) it.next();
                TVDepth tvd = new TVDepth(elem);
                TVD.add(tvd);
            }
            dataTypes.add(SBdb.DTTVD);
        }

        it = xml.getDescendants(new ElementFilter("TWTList"));
        // Same pattern as the deviation survey: any TWTList element leads to one list holding
        // every TWTData point in the document.
        while (it.hasNext()) {
            TWT = new TWTList(db);
            it = xml.getDescendants(new ElementFilter("TWTData"));
            while (it.hasNext()) {
                Element elem = (Element) it.next();
                TWTDepth twt = new TWTDepth(elem);
                TWT.add(twt);
            }
            dataTypes.add(SBdb.DTTWT);
        }

        it = xml.getDescendants(new ElementFilter("WirelineLog"));
        while (it.hasNext()) {
            Element elem = (Element) it.next();
            getCurves().add(Curves.parseCurve(elem));
            dataTypes.add(SBdb.DTLOGDATA);
        }
        updateStatus(dataTypes);
    } // end constructor

    /**
     * Parse XML character data into the well header.
     */
    void parseXML(String chars, String element) throws ParseException {
        // Passes character data for a named element on to the header parser.
        getHeader().parseXML(chars, element);
    }

    /**
     * Status of the header alone, set by updateHeaderStatus; getStatus reports only this, not the
     * data statuses held in the monitors.
     */
    private Color headerStatus = NOTSTORED;

    public Color getStatus() {
        return headerStatus;
    }

    public String statusString() {
        // When the linked well has a different name or code, both headers are shown as "workspace
        // / database"; otherwise only this well's own label is shown.
        if (link != null && (!link.getWellName().equals(getWellName()) || !link.getWellCode().equals(getWellCode())))
            return header.toString() + " / " + link.getHeader().toString();
        else
            return toString();
    }

    public void updateHeaderStatus() throws SBException, SQLException {
        LOGGER.log(Level.FINE, "WsWell " + getWellName() + " updating header status...");
        // An unlinked header is NOTSTORED; a linked one gets the status WellHeader.getStatus
        // computes from copies of both headers.
        if (link == null)
            headerStatus = NOTSTORED;
        else
            headerStatus = WellHeader.getStatus(header.getWellHeaderCopy(), link.header.getWellHeaderCopy());
    }

    public void setSectionType(char type) throws SBException, SQLException {
        // Nothing changes when the type is already the same; otherwise the header and every sample
        // take the new section type.
        if (getType() != type) {
            getHeader().setType(SectionType.getSectionType(type));
            for (Sample sample : getSamples()) {
                // A change of section type sets every sample to the new type.
                sample.setSectionType(type);
            }
        }
    }

    public void setLink(Well linkWell) throws SQLException, SBException {
        // Passing the well already linked does nothing. A different well, or null, discards every
        // cached monitor and recomputes all statuses against the new link.
        if (linkWell != link) {
            link = linkWell;
            resetDataMonitors();
            updateStatus();
        }
    }

    /**
     * Looks up database wells by upper-cased name, and also by exact code when useCode is set and
     * the code is non-empty. It links only when exactly one row matches. Two database wells named
     * "A-1" give no link, and a search with no match leaves the current link as it was.
     */
    public void match(SBdb db, boolean useCode) throws SQLException, SBException {
        try (Statement stmt = db.getDatabase().createStatement()){
            ResultSet rs;
            String sql = "SELECT well_id FROM " + db.DBTableName("wells") + " WHERE ";
            boolean addedName = false;
            if (!getWellName().isEmpty()) {
                sql += " ucase(well_name)=" + SB.DBString(getWellName().toUpperCase());
                addedName = true;
            }
            if (useCode && getWellCode().length() > 0) {
                if (addedName) sql += " AND ";
                sql += " well_code=" + SB.DBString(getWellCode());
            }

            rs = stmt.executeQuery(db.modQuery(sql));
            Well linkCandidate = null;
            while (rs.next()) {
                // A second row cancels the candidate and ends the scan, so an ambiguous match
                // links nothing.
                if (linkCandidate != null) {
                    linkCandidate = null;
                    break;
                }
                linkCandidate = db.getWell(rs.getInt("well_id"));
            }
            if (linkCandidate != null)
                setLink(linkCandidate);
            rs.close();
        }
    }

    /**
     * Clears only the link; the monitors and item statuses keep their values until the next status
     * update.
     */
    public void unMatch() {
        link = null;
    }

    /**
     * Interpretation types are passed to the interp, and only when it is loaded. Other types
     * return early when their monitor shows no data. After unloading, the monitor is removed, so
     * the next request builds a new one.
     */
    public void unloadData(int dType, int interpID) throws SBException, SQLException {
        if (SBdb.isInterpDataType(dType)) {
            if (hasInterpLoaded(interpID)) {
                WellInterp interp = getInterp(interpID);
                interp.unloadData(dType);
            }
            return;
        }

        if (!getMonitor(interpID, dType).isHasData()) return;
        switch (dType) {
            case SBdb.DTSAMPLES:
                unloadSamples();
                // Samples that still hold analyses, lithology or interpretation data survive
                // unloadSamples. If any remain, the method returns and the sample monitor is kept.
                if (!getSamples().isEmpty()) return;                // don't remove data if samples still remain
                break;
            case SBdb.DTMICRO:
                unloadOccs('M');
                break;
            case SBdb.DTNANNO:
                unloadOccs('N');
                break;
            case SBdb.DTPALY:
                unloadOccs('P');
                break;
            case SBdb.DTMACRO:
                unloadOccs('A');
                break;
            case SBdb.DTCORES:
                getCores().clear();
                break;
            case SBdb.DTCASING:
                casing.clear();
                break;
            case SBdb.DTTVD:
                unloadTVDs();
                break;
            case SBdb.DTTWT:
                unloadTWTs();
                break;
            case SBdb.DTLITHOLOGY:
                unloadLithology();
                break;
            case SBdb.DTSAMPLELITH:
                unloadSampleLithology();
                break;
            case SBdb.DTLOGDATA:
                // Nothing is cleared for log data, but its monitor is still removed below.
                break;               // Curve data cannot be unloaded
            case SBdb.DTMARKERS:
                markers.clear();
                break;
            default:
                throw new SBException("No status for data type: " + dType);
        }
        removeMonitor(interpID, dType);
    }

    /**
     * Deletes the selected types from the linked well, so link must be set. For interpretation
     * types, every workspace interp needs a linked interp found through getAddInterp, or
     * SBException is thrown. Non-interpretation collections on the link are deleted and set to
     * null. A single commit at the end covers all deletions.
     */
    public void deleteLinkData(Set<Integer> dataTypes) throws SQLException, SBException {
        for (int i : dataTypes) {
            if (SBdb.isInterpDataType(i)) {
                Iterator<WellInterp> it = getInterpIterator();
                while (it.hasNext()) {
                    WellInterp interp = it.next();
                    WellInterp linkInterp = link.getAddInterp(interp.getHeader());
                    if (linkInterp == null)
                        throw new SBException("Attempt to delete linked data for interp: " + interp + " - not linked");
                    linkInterp.deleteLinkData(i, link.getWellID());
                }
            } else
                switch (i) {
                    case SBdb.DTSAMPLES:
                        break;
                    case SBdb.DTMICRO:
                    case SBdb.DTNANNO:
                    case SBdb.DTPALY:
                    case SBdb.DTMACRO:
                        Sample s = null;
                        Smpdtl d = null;
                        // Each analysis of the discipline on the linked well is deleted from its
                        // own sample. Observers are notified once, with the last sample and
                        // analysis seen, and not at all when there were none.
                        for (Smpdtl dtl : link.getAnalyses(SBdb.dt2discID(i), null, 0)) {
                            d = dtl;
                            s = dtl.getSample();
                            s.deleteDtl(link.getWellID(), dtl.getAnalyID(), dtl);
                        }
                        if (s != null && d != null)
                            s.notifyObservers(d);
                        break;
                    case SBdb.DTCORES:
                        Cores.deleteAll(link.db, link.getWellID());
                        link.cores = null;
                        break;
                    case SBdb.DTCASING:
                        if (link.casing != null) {
                            link.casing.deleteAll(link.getWellID());
                            link.casing = null;
                        }
                        break;
                    case SBdb.DTTVD:
                        if (link.TVD != null) {
                            link.TVD.deleteAll(link.getWellID());
                            link.TVD = null;
                        }
                        break;
                    case SBdb.DTMARKERS:
                        if (link.markers != null) {
                            link.markers.deleteAll(link.getWellID());
                            link.markers = null;
                        }
                        break;
                    case SBdb.DTLITHOLOGY:
                        link.deleteLithIntervals();
                        break;
                    case SBdb.DTSAMPLELITH:
                        break;
                    default:
                        LOGGER.log(Level.WARNING, "Unrecognised data type in WsWell.deleteLinkData(): " + SBdb.dTypeNames[i]);
                }
        }
        link.db.commit();
    }

    /**
     * Release this well data into the uploaded database. The update semantics require matching
     * the versions of code data between the workspace and the database. This is achieved using
     * the MatchData method, and the <CODE>MatchData.MatchPair</CODE> partnership stored in
     * each of the workspace objects.
     *
     * @param dataTypes the data types to store
     * @throws SBException         if database problem
     * @throws java.sql.SQLException        on database error
     * @throws java.io.IOException          on file IO error
     * @see MatchData
     */
    public void store(Set<Integer> dataTypes) throws SBException, SQLException, IOException, SBPermissionException {
        // Storing needs a linked well. Only a PARTSTORED header is pushed to it; NOTSTORED or
        // STORED headers are left unchanged.
        if (link == null)
            throw new SBException("Attempt to store well with no linked well");

        if (headerStatus == PARTSTORED)
            link.updateHeaderFromLink(getHeader().getWellHeaderCopy());

        boolean storeAges = false;

        // Sample ages belong to interpretation 0, which must be linked to a database interp before
        // anything is written.
        if (dataTypes.contains(SBdb.DTSAMPLEAGE)) {
            if (getInterp(0).getHeader().getLink() == null)
                throw new SBException("Can't store sample ages - Version not linked - see Match | Versions");
            else
                storeAges = true;
        }

        try (Statement stmt = this.link.db.getDatabase().createStatement()){
            MatchData<Sample> matchSamples = new MatchData<>();
            // Samples are stored first, pairing workspace and database samples with MatchData.
            // Pairs with no workspace sample are skipped, so database-only samples stay untouched.
            matchSamples.init(getSamples(), this.link.getSamples());

            boolean storeLiths = dataTypes.contains(SBdb.DTSAMPLELITH);
            SampleLithology notifier = null;
            for (int row = 0; row < matchSamples.size(); row++) {
                MatchData.MatchPair pair = matchSamples.get(row);
                Sample ws = (Sample) pair.getWs();
                Sample dbSample = (Sample) pair.getDb();
                if (ws == null) continue;
                // With no paired database sample, an existing equivalent found by checkSample is
                // reused, or else a copy is inserted; either way the workspace sample becomes
                // STORED. A paired PARTSTORED sample is updated in place.
                if (dbSample == null) {
                    dbSample = this.link.checkSample(Sample.copyToDatabase(this.link.db, ws));
                    if (dbSample == null) {
                        dbSample = this.link.addSample(Sample.copyToDatabase(this.link.db, ws), 0, stmt);
                    }
                    // The new link is recorded on the workspace sample so that the analysis pass
                    // below finds it through getLink().
                    ws.link = dbSample;
                    ws.status = Sample.STORED;
                } else if (ws.getStatus() == Sample.PARTSTORED) dbSample.update(this.link, ws);

                // The workspace lithology replaces the database sample's lithology. The last
                // lithology written becomes the object passed to observers.
                if (storeLiths && ws.getLithology() != null) {
                    dbSample.updateLithology(ws.getLithology().lithology, this.link.getWellID());
                    notifier = dbSample.getLithology();
                }

                // store age
                if (storeAges && ws.getAge(0) != null) {
                    SampleAge a = ws.getSampleAge(0);
                    // Age values are written under the ID of the database interp linked to
                    // interpretation 0.
                    dbSample.setAge(getInterp(0).getHeader().getLink().getInterpID(), a.age, a.ageBelow, a.ageErrorPlus,
                            a.ageErrorMinus, a.ratio, this.link.getID());
                }
            }

            if (storeLiths) {
                this.link.setDataChanged();
                // Observers are notified only on the Swing event thread; on other threads only the
                // change flag is set.
                if (SwingUtilities.isEventDispatchThread()) this.link.notifyObservers(notifier);
            }

            // The server date is set on this statement before analyses are written, and cleared
            // with null once all storing is done.
            Audit.setServerDate(this.link.getDataModel(), stmt);

            // analyses are stored after their samples, one discipline at a time
            MatchData<Smpdtl> matchSmpdtls = new MatchData<>();
            // Analyses are stored one discipline at a time in discArr order, and only for
            // disciplines whose data type is selected.
            for (int i = 0; i < SBdb.discArr.length; i++) {
                char discID = SBdb.discArr[i];
                int dType = SBdb.did2dtype(discID);
                if (dataTypes.contains(dType)) {
                    matchSmpdtls.init(getAnalyses(discID, null, 0), this.link.getAnalyses(discID, null, 0));
                    for (int row = 0; row < matchSmpdtls.size(); row++) {
                        MatchData.MatchPair pair = matchSmpdtls.get(row);
                        Smpdtl ws = (Smpdtl) pair.getWs();
                        if (ws != null) {
                            Smpdtl dbSmpdtl = (Smpdtl) pair.getDb();
                            AnalystHeader hdr = this.link.getAnalystHeader(ws.getAnalystAbr(), ws.getDiscID(), ws.getAnalyNo(), false);
                            // A new analysis needs its sample in the database; a copy is added
                            // when the workspace sample has no link. It also needs an analyst
                            // header on the database side.
                            if (dbSmpdtl == null) {
                                Sample wsSample = ws.getSample();
                                Sample dbSample = wsSample.getLink();
                                if (dbSample == null) {
                                    dbSample = this.link.addSample(Sample.copyToDatabase(this.link.db, wsSample),
                                            0, stmt);
                                    wsSample.status = Sample.STORED;
                                    wsSample.link = dbSample;
                                }
                                // When the database lacks the analyst header and the workspace has
                                // one, its environment and abundance scheme IDs are translated to
                                // the matched database schemes. An unknown or unmatched scheme
                                // aborts with SBException, and an ID stays -1 when the header has
                                // no scheme. Without a workspace header, getAnalystHeader with
                                // true creates one on the link.
                                if (hdr == null) {
                                    AnalystHeader wsHdr = getAnalystHeader(ws.getAnalystAbr(), ws.getDiscID(), ws.getAnalyNo(), false);
                                    if (wsHdr == null) {
                                        hdr = this.link.getAnalystHeader(ws.getAnalystAbr(), ws.getDiscID(), ws.getAnalyNo(), true);
                                    } else {
                                        int envSchID = -1;
                                        int abnSchID = -1;
                                        if (wsHdr.getEnvSchID() > 0) {
                                            EnvScheme envScheme = db.getEnvScheme(wsHdr.getEnvSchID());
                                            if (envScheme == null) throw new SBException("Error in well: " + getWellName()
                                                    + ". Palaeoeonvironment scheme from analyst header not found in workspace: " + wsHdr.getEnvSchID());
                                            if (envScheme.getLink() == null) throw new SBException("Cannot store well: "
                                                    + getWellName() + ". Palaeoenvironment scheme not matched: " + envScheme.toString());
                                            else
                                                envSchID = envScheme.getLink().getID();
                                        }
                                        if (wsHdr.getAbnSchID() > 0) {
                                            AbundanceScheme abnScheme = db.getAbundanceSchemeService().findAbundanceScheme(wsHdr.getAbnSchID()).orElse(null);
                                            // Inside this block the local name link is the matched
                                            // abundance scheme, not the linked well; the well is
                                            // reached through this.link.
                                            AbundanceScheme link = ((AbundanceSchemeServiceImpl) db.getAbundanceSchemeService()).getLinkObject(wsHdr.getAbnSchID());
                                            if (abnScheme == null) throw new SBException("Error in well: " + getWellName()
                                                    + ". Abundance scheme from analyst header not found in workspace: " + wsHdr.getAbnSchID());
                                            if (link == null) throw new SBException("Cannot store well: "
                                                    + getWellName() + ". Abundance scheme not matched: " + abnScheme.toString());
                                            else
                                                abnSchID = link.getAbnSchID();
                                        }

                                        // all scheme links are found, we can add the analyst header now
                                        hdr = this.link.addAnalystHeader(ws.getAnalystAbr(), ws.getDiscID(), ws.getAnalyNo(), wsHdr.getDepthFrom(), wsHdr.getDepthTo(), wsHdr.getDateFrom(), wsHdr.getDateTo(), wsHdr.getComments(), envSchID, abnSchID, Color.BLACK);
                                    }
                                } else {
                                    AnalystHeader wsHdr = getAnalystHeader(ws.getAnalystAbr(), ws.getDiscID(),
                                            ws.getAnalyNo(), false);

                                    // With an existing database header, a workspace header in
                                    // CONFLICT stops the store. A database header without an
                                    // abundance scheme receives the linked ID of the workspace
                                    // scheme.
                                    if (wsHdr.getStatus() == CONFLICT)
                                        throw new SBException("Cannot save analyses due to conflict in analyst headers");

                                    if (wsHdr.getAbnSchID() > 0 && hdr.getAbnSchID() == 0) {
                                        Integer linkAbnSchID = ((AbundanceSchemeServiceImpl) db.getAbundanceSchemeService()).getLink(wsHdr.getAbnSchID());
                                        hdr.setAbnScheme(this.link.getWellID(), linkAbnSchID.intValue());
                                    }
                                }

                                // The new analysis is created through the statement against the
                                // database sample's ID and header, then added to the linked well
                                // under that sample.
                                dbSmpdtl = new Smpdtl(stmt, this.link.getDataModel(), db, ws, this.link.getWellID(), dbSample.getSampID(), hdr);
                                this.link.addSmpdtl(dbSample, dbSmpdtl);
                            } else if (ws.getStatus() == Smpdtl.PARTSTORED)
                                dbSmpdtl.update(this.link.getWellID(), ws);

                            // Every workspace analysis visited here, whether newly created,
                            // updated or unchanged, is marked STORED.
                            ws.status = Smpdtl.STORED;
                        }
                    }
                }
            }
            this.link.setDataChanged();
            if (SwingUtilities.isEventDispatchThread()) this.link.notifyObservers(Sample.class);
        }

        // Interps without a linked header are logged and skipped. The others are stored into the
        // linked interp that getAddInterp finds or adds.
        Iterator<WellInterp> it = getInterpIterator();
        while (it.hasNext()) {
            WellInterp wellInterp = it.next();
            if (wellInterp.getHeader().getLink() == null) {
                LOGGER.log(Level.FINE, "Can't store wellInterp : " + wellInterp.getHeader().getDescription() + " - not linked. (or no interpreted data)");
                continue;
            }
            WellInterp linkedInterp = this.link.getAddInterp(wellInterp.getHeader().getLink());
            linkedInterp.store(wellInterp, this.link.getWellID(), dataTypes, getDataModel());
            if (SwingUtilities.isEventDispatchThread()) linkedInterp.notifyObservers(linkedInterp);
        }

        // Sample and discipline types were handled above, so they fall through. Interpretation
        // types pass silently, and other unhandled types are only logged.
        for (int dType : dataTypes)
            switch (dType) {
                case SBdb.DTSAMPLES:
                case SBdb.DTMICRO:
                case SBdb.DTNANNO:
                case SBdb.DTPALY:
                case SBdb.DTMACRO:
                case SBdb.DTSAMPLELITH:        // done
                    break;
                case SBdb.DTTVD:
                    if (TVD != null)
                        this.link.storeTVD(db, TVD);
                    break;
                case SBdb.DTTWT:
                    if (TWT != null)
                        this.link.storeTWT(db, TWT);
                    break;
                case SBdb.DTCASING:
                    if (casing != null)
                        this.link.storeCasing(db, casing);
                    break;
                case SBdb.DTCORES:
                    if (getCores() != null)
                        this.link.storeCores(db, getCores());
                    if (coreShift != null)
                        this.link.storeCoreshift(db, coreShift);
                    break;
                case SBdb.DTMARKERS:
                    if (markers != null)
                        this.link.storeMarkers(db, markers);
                    break;
                case SBdb.DTLITHOLOGY:
                    if (lithIntervals != null)
                        try {
                            this.link.storeLithology(db, lithIntervals);
                        } catch (InvalidFieldException e) {
                            throw new SBException(e.getMessage());
                        }
                    break;
                case SBdb.DTLOGDATA:
                    if (curves == null)
                        break;
                    // A curve is added only when no database curve has the same sort entry, built
                    // with the linked log definition's abbreviation. The copy is made with ID 0, a
                    // new AuditImpl and that abbreviation.
                    Iterator it2 = curves.getCurves().iterator();
                    nextCurve:
                    while (it2.hasNext()) {
                        Curve curve = (Curve) it2.next();
                        // An unlinked log definition falls back to the curve's own abbreviation.
                        LogDef linkedLogDef = db.getLogDef(curve.getAbr()).getLink();
                        String linkAbr = linkedLogDef != null ? linkedLogDef.getAbr() : curve.getAbr();
                        String curveSortEntry = curve.getSortEntry(linkAbr);
                        for (Curve stored : this.link.getCurves().getCurves()) {
                            if (stored.getSortEntry(stored.getAbr()).equals(curveSortEntry))
                                continue nextCurve;
                        }
                        Curve dbCopy = Curve.copyOf(curve, 0, new AuditImpl(), linkAbr);
                        this.link.addCurve(dbCopy);
                    }
                    break;
                default:
                    if (!SBdb.isInterpDataType(dType))
                        LOGGER.log(Level.WARNING, "WsWell: Cannot store data type: " + dType);
            }

        Audit.setServerDate(this.link.getDataModel(), null);

        // After storing, the monitors are discarded and all statuses recomputed against the
        // updated database well.
        resetDataMonitors();
        updateStatus();
        if (SwingUtilities.isEventDispatchThread()) this.link.notifyObservers();
    } // end store

    /**
     * Writes only the lithology intervals to the linked well, and does nothing when none are
     * loaded.
     */
    public void storeLithology() throws SQLException, SBException, InvalidFieldException {
        if (lithIntervals != null)
            link.storeLithology(db, lithIntervals);
    }

    /**
     * Empties the list of the given IGD type in every interp of the well.
     */
    void unloadIGD(int igdType) {
        Iterator<WellInterp> it = getInterpIterator();
        while (it.hasNext()) {
            WellInterp in = it.next();
            List vect = in.getIGDList(igdType, 0);
            vect.clear();
        }
    }

    /**
     * Removes samples that hold no analyses, lithology or interpretation data.
     */
    private void unloadSamples() throws SQLException, SBException {
        // A sample is kept if it has analyses, a non-empty lithology, or IGD data referring to it
        // in any interp. The rest are deleted together, and a permission error, unexpected in the
        // workspace, is rethrown as SBException.
        List<Sample> toKill = new LinkedList<>();
        for (Sample sample : getSamples()) {
            if (sample.getSmpdtls().isEmpty() && (sample.getLithology() == null || sample.getLithology().lithology.isEmpty())) {
                Iterator<WellInterp> it = getInterpIterator();
                boolean contained = false;
                while (it.hasNext()) {
                    WellInterp interp = it.next();
                    if (interp.hasSampleIGD(sample) > 0) {
                        contained = true;
                        break;
                    }
                }
                if (!contained)
                    toKill.add(sample);
            }
        }

        try {
            deleteSamples(toKill);
        } catch (SBPermissionException pe) {
            throw new SBException("Unexpected permission exception in workspace", pe);
        }
    }

    void unloadTVDs() {
        TVD.clear();
    }

    void unloadTWTs() {
        TWT.clear();
    }

    void unloadLithology() {
        lithIntervals.clear();
    }

    @Override
    public void loadSamples() {
        if (link != null) {
        }
    }

    /**
     * Removes every analysis of the given discipline from every sample, through the iterator so
     * each list can change while it is walked.
     */
    void unloadOccs(char discID) throws SQLException, SBException {
        for (Sample sample : getSamples()) {
            Iterator it = sample.analyses.iterator();
            while (it.hasNext()) {
                Smpdtl smpdtl = (Smpdtl) it.next();
                if (smpdtl.getDiscID() == discID)
                    it.remove();
            }
        } // end sample loop
    }

    /**
     * Deletes the lithology of each sample, passing 0 as the well ID.
     */
    void unloadSampleLithology() throws SQLException, SBException {
        for (Sample sample : getSamples())
            sample.deleteLithology(0);
    }

    /**
     * Refreshes every interp category for one interp; the linked header is ignored when the well
     * has no link. If loading the linked interp fails for any reason, it is added to the linked
     * well with getAddInterp so the comparisons have a counterpart. Sample ages are not refreshed
     * here.
     */
    public void updateInterpStatus(WellInterp interp, char units) throws SBException, SQLException {
        InterpHdr linkInterpHdr = interp.getHeader().getLink();
        if (link == null) linkInterpHdr = null;     // kill link if link doesn't exist
        if (linkInterpHdr != null) {
            try {
                WellInterp linkInterp = link.getInterp(linkInterpHdr.getInterpID());
                linkInterp.load(link);
            } catch (Exception ex) {
                LOGGER.log(Level.FINE, "link well " + link + " did not have interp " + linkInterpHdr + "; updating interp status for internal consistency");
                link.getAddInterp(linkInterpHdr, false);
            }
        }
        updateAllZonesStatus(interp, linkInterpHdr, units, true);
        updateAllBCMStatus(interp, linkInterpHdr, units, true);
        updateEnvStatus(interp, linkInterpHdr, units, true);
        updateSQPickStatus(interp, linkInterpHdr, units, true);
        updateEventsStatus(interp, linkInterpHdr, units, true);
        updateIntcomStatus(interp, linkInterpHdr, units, true);
        updateLOCStatus(interp, linkInterpHdr, units, true);
        updateFaultStatus(interp, linkInterpHdr, units, true);
        // no sample age status
    }

    /**
     * Refreshes one interpretation type. Unlike updateInterpStatus, a failure to load the linked
     * interp drops the link for this call, so items are checked only within the workspace. A type
     * outside the listed cases throws SBException.
     */
    public void updateInterpTypeStatus(WellInterp interp, int dType, char units) throws SBException, SQLException {
        InterpHdr linkInterpHdr = interp.getHeader().getLink();
        if (link == null) linkInterpHdr = null;     // kill link if link doesn't exist
        if (linkInterpHdr != null)
            try {
                WellInterp linkInterp = link.getInterp(linkInterpHdr.getInterpID());
                linkInterp.load(link);
            } catch (Exception ex) {
                linkInterpHdr = null;
            }

        switch (dType) {
            case SBdb.DTMICROBS:
            case SBdb.DTNANNOBS:
            case SBdb.DTPALYBS:
            case SBdb.DTMACROBS:
                updateAllBCMStatus(interp, linkInterpHdr, units, true);
                break;
            case SBdb.DTCHRONO:
            case SBdb.DTBIOZONE:
            case SBdb.DTLITHOSTRAT:
                updateAllZonesStatus(interp, linkInterpHdr, units, true);
                break;
            case SBdb.DTSQPICK:
                updateSQPickStatus(interp, linkInterpHdr, units, true);
                break;
            case SBdb.DTENV:
                updateEnvStatus(interp, linkInterpHdr, units, true);
                break;
            case SBdb.DTEVENTS:
                updateEventsStatus(interp, linkInterpHdr, units, true);
                break;
            case SBdb.DTQSLOC:
                updateLOCStatus(interp, linkInterpHdr, units, true);
                break;
            case SBdb.DTINTCOM:
                updateIntcomStatus(interp, linkInterpHdr, units, true);
                break;
            case SBdb.DTFAULTS:
                updateFaultStatus(interp, linkInterpHdr, units, true);
                break;
            case SBdb.DTSAMPLEAGE:
                updateSampleAgeStatus(interp, linkInterpHdr, units, true);
                break;
            default:
                throw new SBException("Unknown data type in updateInterpType: " + dType);
        }
    }

    /**
     * Updates status of environment intervals.
     */
    public void updateEnvStatus(WellInterp interp, InterpHdr linkInterpHdr, char units, boolean reloadRange) throws SBException, SQLException {
        // A null or empty list gives UNKNOWN with no data. Otherwise each interval is checked
        // within the workspace, then against the linked interp unless already CONFLICT, and the
        // statuses are merged into the DTENV monitor.
        DTMonitor monitor = getMonitor(interp.interpID, SBdb.DTENV);

        if (interp.getEnvs() == null || interp.getEnvs().isEmpty()) {
            monitor.setStatus(UNKNOWN);
            monitor.setHasData(false);
            return;
        }
        LOGGER.log(Level.FINE, "WsWell " + getWellName() + " updating Envs status...");

        if (monitor != null && reloadRange) {
            monitor.setStatus(DTMonitor.UNKNOWN);
            if (monitor.getLink() != null)
                monitor.getLink().setStatus(DTMonitor.UNKNOWN);
        }
        getInterpDataRange(interp, link != null ? link.getWellID() : 0, SBdb.DTENV, units);

        if (!interp.getEnvs().isEmpty()) {
            monitor.setStatus(UNKNOWN);
            for (IGDIntervalEnv env : interp.getEnvs()) {
                env.updateStatus(interp.getEnvs());
                if (linkInterpHdr != null && env.status != CONFLICT)
                    env.updateStatus(link.getAddInterp(linkInterpHdr).getEnvs());
                monitor.setStatus(MergeStatus.merge(monitor.getStatus(), env.status));
            }
        }
    }

    /**
     * Updates status of all SQPicks.
     */
    public void updateSQPickStatus(WellInterp interp, InterpHdr linkInterpHdr, char units, boolean reloadRange) throws SBException, SQLException {
        // Follows the same pattern as environment intervals: an empty list gives UNKNOWN with no
        // data, and otherwise each pick is checked within the workspace, then against the linked
        // interp, and the results are merged.
        DTMonitor monitor = getMonitor(interp.interpID, SBdb.DTSQPICK);
        if (interp.getSQPicks().isEmpty()) {
            monitor.setStatus(UNKNOWN);
            monitor.setHasData(false);
            return;
        }
        LOGGER.log(Level.FINE, "WsWell " + getWellName() + " updating SQPick status...");
        if (monitor != null && reloadRange) {
            monitor.setStatus(DTMonitor.UNKNOWN);
            if (monitor.getLink() != null)
                monitor.getLink().setStatus(DTMonitor.UNKNOWN);
        }
        getInterpDataRange(interp, link != null ? link.getWellID() : 0, SBdb.DTSQPICK, units);

        if (interp.getSQPicks() != null) {
            monitor.setStatus(UNKNOWN);
            for (SQPick pick : interp.getSQPicks()) {
                pick.updateStatus(interp.getSQPicks());
                if (linkInterpHdr != null && pick.status != CONFLICT)
                    pick.updateStatus(link.getAddInterp(linkInterpHdr).getSQPicks());
                monitor.setStatus(MergeStatus.merge(monitor.getStatus(), pick.getStatus()));
            }
        }
    }

    /**
     * Same pattern for faults: an empty list gives no data; otherwise each fault is checked within
     * the workspace, then against the linked interp unless CONFLICT, and merged into DTFAULTS.
     */
    public void updateFaultStatus(WellInterp interp, InterpHdr linkInterpHdr, char units, boolean reloadRange) throws SBException, SQLException {
        DTMonitor monitor = getMonitor(interp.interpID, SBdb.DTFAULTS);
        if (interp.getFaults().isEmpty()) {
            monitor.setStatus(UNKNOWN);
            monitor.setHasData(false);
            return;
        }
        LOGGER.log(Level.FINE, "WsWell " + getWellName() + " updating disconformities status...");
        if (reloadRange) {
            monitor.setStatus(DTMonitor.UNKNOWN);
            if (monitor.getLink() != null)
                monitor.getLink().setStatus(DTMonitor.UNKNOWN);
        }
        getInterpDataRange(interp, link != null ? link.getWellID() : 0, SBdb.DTFAULTS, units);

        if (interp.getFaults() != null) {
            monitor.setStatus(UNKNOWN);
            for (Fault fault : interp.getFaults()) {
                fault.updateStatus(interp.getFaults());
                if (linkInterpHdr != null && fault.getStatus() != CONFLICT)
                    fault.updateStatus(link.getAddInterp(linkInterpHdr).getFaults());
                monitor.setStatus(MergeStatus.merge(monitor.getStatus(), fault.getStatus()));
            }
        }
    }

    /**
     * Only the data range is refreshed, and only when some sample holds age data for this interp;
     * no per-item status is merged into the monitor.
     */
    public void updateSampleAgeStatus(WellInterp interp, InterpHdr linkInterpHdr, char units, boolean reloadRange) throws SBException, SQLException {
        DTMonitor monitor = getMonitor(interp.interpID, SBdb.DTSAMPLEAGE);

        boolean hasSampleAges = false;
        for (Sample sample : getSamples()) {
            if (sample.hasAgeData(interp)) {
                hasSampleAges = true;
                break;
            }
        }
        if (!hasSampleAges) {
            monitor.setStatus(UNKNOWN);
            monitor.setHasData(false);
            return;
        }
        LOGGER.log(Level.FINE, "WsWell " + getWellName() + " updating sample ages status...");
        if (reloadRange) {
            monitor.setStatus(DTMonitor.UNKNOWN);
            if (monitor.getLink() != null)
                monitor.getLink().setStatus(DTMonitor.UNKNOWN);
        }
        getInterpDataRange(interp, link != null ? link.getWellID() : 0, SBdb.DTSAMPLEAGE, units);
    }

    /**
     * Each interp has a single LOC. It is compared with the linked interp's LOC when one exists,
     * otherwise marked NOTSTORED; with no LOC nothing is done.
     */
    public void updateLOCStatus(WellInterp interp, InterpHdr linkInterpHdr, char units, boolean reloadRange) throws SBException, SQLException {
        if (interp.getLOC() == null) return;
        LOGGER.log(Level.FINE, "WsWell " + getWellName() + " updating LOC status...");
        DTMonitor monitor = getMonitor(interp.interpID, SBdb.DTQSLOC);
        if (monitor != null && reloadRange) {
            monitor.setStatus(DTMonitor.UNKNOWN);
            if (monitor.getLink() != null)
                monitor.getLink().setStatus(DTMonitor.UNKNOWN);
        }
        getInterpDataRange(interp, link != null ? link.getWellID() : 0, SBdb.DTQSLOC, units);

        if (interp.getLOC() != null && monitor != null) {
            monitor.setStatus(UNKNOWN);
            // The presence check reads the linked interp through getInterp, while the comparison
            // gets it through getAddInterp.
            if (linkInterpHdr != null && link.getInterp(linkInterpHdr.getInterpID()).getLOC() != null)
                interp.getLOC().updateStatus(link.getAddInterp(linkInterpHdr).getLOC());
            else
                interp.getLOC().status = LOC.NOTSTORED;
            monitor.setStatus(MergeStatus.merge(monitor.getStatus(), interp.getLOC().getStatus()));
        }
    }

    public void updateAllZonesStatus(WellInterp interp, InterpHdr linkInterpHdr, char units, boolean reloadRange) throws SBException, SQLException {
        // Runs one zone refresh for each IGD type the interp reports as a zone type.
        for (int igdType : interp.getZoneTypes()) {
            updateZoneStatus(interp, linkInterpHdr, igdType, units, reloadRange);
        }
    }

    public void updateZoneStatus(WellInterp interp, InterpHdr linkInterpHdr, int igdType, char units, boolean reloadRange) throws SBException, SQLException {
        // The IGD type is turned into its data type to key the monitor, so each zone type has its
        // own monitor per interp.
        DTMonitor monitor = getMonitor(interp.interpID, IGDInterval.igdType2dType(igdType));

        if (interp.getIGDList(igdType).isEmpty()) {
            monitor.setStatus(UNKNOWN);
            monitor.setHasData(false);
            return;
        }
        LOGGER.log(Level.FINE, "WsWell " + getWellName() + " updating " + SBdb.dTypeNames[IGDInterval.igdType2dType(igdType)] + " status...");

        if (monitor != null && reloadRange) {
            monitor.setStatus(DTMonitor.UNKNOWN);
            if (monitor.getLink() != null)
                monitor.getLink().setStatus(DTMonitor.UNKNOWN);
        }
        getInterpDataRange(interp, link != null ? link.getWellID() : 0, IGDInterval.igdType2dType(igdType), units);

        if (!interp.getIGDList(igdType).isEmpty()) {
            monitor.setStatus(UNKNOWN);
            for (IGDIntervalZone zone : interp.getIGDList(igdType)) {
                // Each zone is compared within its own list, then against the same IGD type in the
                // linked interp when both the well and the interp are linked and no conflict was
                // found.
                zone.updateStatus(interp.getIGDList(igdType), true);
                if (link != null && linkInterpHdr != null && zone.status != CONFLICT)
                    zone.updateStatus(link.getAddInterp(linkInterpHdr).getIGDList(igdType, 0), false);
                monitor.setStatus(MergeStatus.merge(monitor.getStatus(), zone.getStatus()));
            }
        }
    }

    public void updateAllBCMStatus(WellInterp interp, InterpHdr linkInterpHdr, char units, boolean reloadRange) throws SBException, SQLException {
        // Covers the first four discipline IDs in discArr and always passes true for reloadRange.
        for (int i = 0; i < 4; i++) {
            char discID = SBdb.discArr[i];
            updateBCMStatus(interp, linkInterpHdr, discID, units, true);
        }
    }

    public void updateBCMStatus(WellInterp interp, InterpHdr linkInterpHdr, char discID, char units, boolean reloadRange) throws SBException, SQLException {
        DTMonitor monitor = getMonitor(interp.interpID, SBdb.did2comType(discID));

        // The emptiness check is per discipline, while the loop below walks all comments and
        // compares only those of this discipline.
        if (interp.getComments(discID).isEmpty()) {
            monitor.setStatus(UNKNOWN);
            monitor.setHasData(false);
            return;
        }
        LOGGER.log(Level.FINE, "WsWell " + getWellName() + " updating " + SBdb.getDiscAdj(discID) + " comments...");

        if (monitor != null && reloadRange) {
            monitor.setStatus(DTMonitor.UNKNOWN);
            if (monitor.getLink() != null)
                monitor.getLink().setStatus(DTMonitor.UNKNOWN);
        }
        getInterpDataRange(interp, link != null ? link.getWellID() : 0, SBdb.did2comType(discID), units);

        if (!interp.getComments().isEmpty()) {
            monitor.setStatus(UNKNOWN);
            for (Biocom comment : interp.getComments()) {
                if (comment.getDiscID() == discID) {
                    comment.updateStatus(interp.getComments());
                    if (linkInterpHdr != null && comment.status != CONFLICT)
                        comment.updateStatus(link.getAddInterp(linkInterpHdr).getComments());
                    monitor.setStatus(MergeStatus.merge(monitor.getStatus(), comment.getStatus()));
                }
            }
        }
    }

    /**
     * Same pattern for events: an empty list gives no data; otherwise each event is checked within
     * the workspace, then against the linked interp unless CONFLICT, and merged into DTEVENTS.
     */
    public void updateEventsStatus(WellInterp interp, InterpHdr linkInterpHdr, char units, boolean reloadRange) throws SBException, SQLException {
        DTMonitor monitor = getMonitor(interp.interpID, SBdb.DTEVENTS);

        if (interp.getEvents().isEmpty()) {
            monitor.setStatus(UNKNOWN);
            monitor.setHasData(false);
            return;
        }
        LOGGER.log(Level.FINE, "WsWell " + getWellName() + " updating Events status...");

        if (monitor != null && reloadRange) {
            monitor.setStatus(DTMonitor.UNKNOWN);
            if (monitor.getLink() != null)
                monitor.getLink().setStatus(DTMonitor.UNKNOWN);
        }
        getInterpDataRange(interp, link != null ? link.getWellID() : 0, SBdb.DTEVENTS, units);

        if (interp.getEvents().size() > 0) {
            monitor.setStatus(UNKNOWN);
            for (WellEvent event : interp.getEvents()) {
                event.updateStatus(interp.getEvents());
                if (linkInterpHdr != null && event.status != CONFLICT)
                    event.updateStatus(link.getAddInterp(linkInterpHdr).getEvents());
                monitor.setStatus(MergeStatus.merge(monitor.getStatus(), event.getStatus()));
            }
        }
    }

    /**
     * Each intcom is compared only with intcoms of the same IGD type, first in the workspace and
     * then in the linked interp.
     */
    public void updateIntcomStatus(WellInterp interp, InterpHdr linkInterpHdr, char units, boolean reloadRange) throws SBException, SQLException {
        DTMonitor monitor = getMonitor(interp.interpID, SBdb.DTINTCOM);
        if (interp.getAllIntcoms().isEmpty()) {
            monitor.setStatus(UNKNOWN);
            monitor.setHasData(false);
            return;
        }
        LOGGER.log(Level.FINE, "WsWell " + getWellName() + " updating intcom status...");

        if (monitor != null && reloadRange) {
            monitor.setStatus(DTMonitor.UNKNOWN);
            if (monitor.getLink() != null)
                monitor.getLink().setStatus(DTMonitor.UNKNOWN);
        }
        getInterpDataRange(interp, link != null ? link.getWellID() : 0, SBdb.DTINTCOM, units);

        monitor.setStatus(UNKNOWN);
        for (Intcom intcom : interp.getAllIntcoms()) {
            intcom.updateStatus(interp.getIntcoms(intcom.getIGDType()));
            if (linkInterpHdr != null && intcom.getStatus() != CONFLICT)
                intcom.updateStatus(link.getAddInterp(linkInterpHdr).getIntcoms(intcom.getIGDType()));
            monitor.setStatus(MergeStatus.merge(monitor.getStatus(), intcom.getStatus()));
        }
    }

    /**
     * Copies selected data from the linked well and does nothing when unlinked. The order is users
     * named in its header, analyst headers, samples, analyses with occurrences from synSchID,
     * sample lithology, then the other non-interpretation types. Interpretation types are skipped.
     * An unknown type throws, and the call ends with a monitor reset and a refresh of dataTypes.
     */
    public void fillData(Set<Integer> dataTypes, int synSchID) throws SQLException, SBException {

        if (link == null) return;
        if (link.getHeader().getCreator() > 0)
            db.fillUser(link.getDataModel(), link.getHeader().getCreator());
        if (link.getHeader().getModifier() > 0)
            db.fillUser(link.getDataModel(), link.getHeader().getModifier());

        // Add necessary analysts
        if (dataTypes.contains(SBdb.DTMICRO) || dataTypes.contains(SBdb.DTNANNO) || dataTypes.contains(SBdb.DTPALY) || dataTypes.contains(SBdb.DTMACRO)) {
            link.loadAnalystHeaders();
            getAnalystHeaders();
            Iterator itHdr = link.getAnalystHeaderIterator();
            while (itHdr.hasNext()) {
                AnalystHeader analyHdr = (AnalystHeader) itHdr.next();
                // Only headers of a selected discipline that hold data in the linked well are
                // copied into the workspace.
                if (((dataTypes.contains(SBdb.DTMICRO) && analyHdr.getDiscipline() == Discipline.MICRO) ||
                        (dataTypes.contains(SBdb.DTNANNO) && analyHdr.getDiscipline() == Discipline.NANNO) ||
                        (dataTypes.contains(SBdb.DTPALY) && analyHdr.getDiscipline() == Discipline.PALY) ||
                        (dataTypes.contains(SBdb.DTMACRO) && analyHdr.getDiscipline() == Discipline.MACRO)) &&
                        analyHdr.hasData(link.getWellID())) {
                    AnalystHeader wsAnalyHdr = AnalystHeader.copyToWorkspace(db, analyHdr);
                    addAnalystHeader(wsAnalyHdr);
                }
            }
        }

        Iterator<Sample> it = link.getSamples().iterator();
        // With DTSAMPLES, every database sample whose ID is not in the workspace is copied.
        if (dataTypes.contains(SBdb.DTSAMPLES)) {
            while (it.hasNext()) {
                Sample dbSample = it.next();
                if (!hasSample(dbSample))
                    addSampleCopy(null, dbSample);
            }
        }

        if (dataTypes.contains(SBdb.DTMICRO) || dataTypes.contains(SBdb.DTNANNO) || dataTypes.contains(SBdb.DTPALY) || dataTypes.contains(SBdb.DTMACRO)) {
            // Add smpdtls
            link.loadAnalyses();
            it = link.getSamples().iterator();

            assert link != null && link.getDataModel() != null && link.getDataModel().getDatabase() != null;
            Statement dbStmt = link.getDataModel().getDatabase().createStatement();
            while (it.hasNext()) {
                Sample dbSample = it.next();
                if (!dbSample.getSmpdtls().isEmpty())
                    for (Smpdtl smpdtl : dbSample.getSmpdtls()) {
                        // An analysis of a selected discipline brings its sample into the
                        // workspace first, copying it when missing.
                        if ((dataTypes.contains(SBdb.DTMICRO) && smpdtl.getDiscID() == 'M') ||
                                (dataTypes.contains(SBdb.DTNANNO) && smpdtl.getDiscID() == 'N') ||
                                (dataTypes.contains(SBdb.DTPALY) && smpdtl.getDiscID() == 'P') ||
                                (dataTypes.contains(SBdb.DTMACRO) && smpdtl.getDiscID() == 'A')) {
                            Sample wsSample;
                            if (!hasSample(dbSample))
                                wsSample = addSampleCopy(null, dbSample);
                            else
                                wsSample = getSample(dbSample.getSampID());
                            try {
                                AnalystHeader wsHeader = getAnalystHeader(smpdtl.getAnalyID(), false);

                                Smpdtl existing;
                                // An analysis with the same discipline, analyst and number already
                                // in the sample is deleted and replaced by a new copy with filled
                                // occurrences.
                                if ((existing = wsSample.getSmpdtl(smpdtl.getDiscID(), wsHeader.getAnalyst(), wsHeader.getAnalyNumber())) != null) {
                                    wsSample.deleteDtl(0, 0, existing);            // Delete existing smpdtl
                                }
                                Smpdtl wsSmpdtl = new Smpdtl(db, smpdtl, wsSample, wsHeader);
                                wsSmpdtl.fillOccurrences(dbStmt, synSchID);
                                wsSample.insert(wsSmpdtl);
                            } catch (Exception e) {
                                StackError.showStackError("Error creating sample detail", e);
                            }
                        }
                    }
            }
            dbStmt.close();
        } // end smpdtl handling

        // Add lithology
        if (dataTypes.contains(SBdb.DTSAMPLELITH)) {
            it = link.getSamples().iterator();
            while (it.hasNext()) {
                Sample dbSample = it.next();
                if (dbSample.getLithology() != null && !dbSample.getLithology().getLithology().isEmpty()) {
                    // The database lithology is loaded with the model's lithology descriptions
                    // before it is copied onto the workspace sample.
                    dbSample.loadLithology(link.getWellID(), link.getDataModel().getLithdesc());
                    Sample wsSample;
                    if (!hasSample(dbSample))
                        wsSample = addSampleCopy(null, dbSample);
                    else
                        wsSample = getSample(dbSample.getSampID());
                    wsSample.copyLithology(dbSample.getLithology());
                }
            }
        }

        for (int dType : dataTypes) {
            if (SBdb.isInterpDataType(dType))
                continue;

            switch (dType) {
                case SBdb.DTSAMPLES:
                case SBdb.DTMICRO:
                case SBdb.DTNANNO:
                case SBdb.DTPALY:
                case SBdb.DTMACRO:       // Done above
                case SBdb.DTSAMPLELITH:
                    break;       // Done above
                case SBdb.DTTVD:
                    fillTVD(false);
                    break;
                case SBdb.DTTWT:
                    // TWT is copied point by point when the linked list is non-empty, replacing
                    // any workspace TWT list.
                    if (link.getTWTlist().getSize() > 0) {
                        TWT = new TWTList(db);
                        for (int i = 0; i < link.getTWTlist().getSize(); i++)
                            TWT.add(link.getTWTlist().get(i));
                    }
                    break;
                case SBdb.DTCASING:
                    // The casing is loaded from the database before its points are copied.
                    link.getCasing().load(link.getWellID());
                    fillCasing(link.getCasing().getList());
                    break;
                case SBdb.DTCORES:
                    // Copying cores also brings core images and, when the link has them, core
                    // shifts.
                    fillCores(link.getCores().getList(), link.getCoreImages(), true);
                    break;
                case SBdb.DTMARKERS:
                    fillMarkers(link.getMarkers().getList());
                    break;
                case SBdb.DTLITHOLOGY:
                    fillLithology(link.getLithIntervals());
                    break;
                case SBdb.DTLOGDATA:
                    // Each linked curve is filled by its abbreviation, and fillCurves skips those
                    // already present by ID.
                    Iterator it2 = link.getCurves().getCurves().iterator();
                    while (it2.hasNext()) {
                        Curve curve = (Curve) it2.next();
                        fillCurves(curve.getAbr());
                    }
                    break;
                default:
                    throw new SBException("Cannot process data type: " + dType + " in WsWell.fillData");
            }
        }

        resetDataMonitors();
        updateStatus(dataTypes);
    }

    /**
     * Fills data for the selected curve into this well.
     *
     * @param abr the curve abbreviation
     * @throws SQLException on database error
     * @throws SBException  on data error
     */
    public void fillCurves(String abr) throws SQLException, SBException {
        // Copies each linked curve with this abbreviation that is not in the workspace by ID. The
        // copy keeps the database ID, and its log definition is filled first.
        for (Curve curve : link.getCurves().getCurves()) {
            if (curve.getAbr().equals(abr)) {
                // Check if curve copy already in workspace first
                boolean existing = false;
                Iterator i = getCurves().getCurves().iterator();
                while (i.hasNext()) {
                    Curve ws = (Curve) i.next();
                    if (ws.getID() == curve.getID()) {
                        existing = true;
                        break;
                    }
                }
                if (!existing) {
                    db.fillLogDef(link.getDataModel().getLogDef(abr));
                    getCurves().add(Curve.copyOf(curve, curve.getID(), new AuditImpl(), curve.getAbr()));
                }
            }
        }
    }

    public void fillTVD(boolean plan) throws SQLException, SBException {
        // Nothing happens when the requested survey, actual or plan, is already loaded; otherwise
        // each point is copied into a new list.
        if ((!plan && TVD != null) || (plan && TVDplan != null)) return;
        if (link.getTVDlist(false).getSize() > 0) {
            TVDList list = new TVDList(db, false);
            for (int i = 0; i < link.getTVDlist(plan).getSize(); i++)
                list.add(new TVDepth(link.getTVDlist(plan).get(i)));
            if (plan)
                TVDplan = list;
            else
                TVD = list;
        }
    }

    /**
     * Adds only casing points whose sort entry is not already present, creating the casing list
     * when needed.
     */
    public void fillCasing(List<CasingPoint> list) throws SBException {
        if (casing == null)
            casing = new Casing(db);
        for (CasingPoint casingPoint : list) {
            boolean inCasing = false;
            for (CasingPoint existing : casing.getList()) {
                if (existing.getSortEntry().equals(casingPoint.getSortEntry())) {
                    inCasing = true;
                    break;
                }
            }
            if (!inCasing) {
                CasingPoint wsCasingPoint = new CasingPoint(casingPoint);
                casing.add(wsCasingPoint);
            }
        }
    }

    /**
     * A marker within 0.0029 of an existing marker's depth is skipped. When the list is created
     * here there is no check, so every incoming marker is added.
     */
    public void fillMarkers(List<SeismicMarker> list) throws SBException {
        boolean check = true;
        if (markers == null) {
            markers = new Markers(db);
            check = false;
        }
        for (SeismicMarker marker : list) {
            boolean exists = false;
            if (check) for (SeismicMarker existing : markers.getList()) {
                if (Math.abs(existing.getDepth() - marker.getDepth()) < 0.0029f) {
                    exists = true;
                    break;
                }
            }
            if (!exists) markers.add(new SeismicMarker(marker));
        }
    }

    /**
     * An incoming interval is skipped when a held interval of the same class has a top within
     * 0.0029; a top of 1500.0 is skipped against 1500.002. Only intervals held before this call
     * are checked, so duplicates within dbLithBases are all added.
     */
    public void fillLithology(List<LithBase> dbLithBases) throws SQLException {
        boolean checkExisting = lithIntervals != null;
        if (!checkExisting)
            getLithIntervals(); // create if necessary
        nextLithBase:
        for (LithBase lithInterval : dbLithBases) {
            if (checkExisting)
                for (LithBase existing : lithIntervals)
                    if (existing.getClass() == lithInterval.getClass() &&
                            Math.abs(existing.topDepth - lithInterval.topDepth) < 0.0029f)
                        continue nextLithBase;
            LithBase wsLithInterval;
            if (lithInterval instanceof LithQualifier)
                wsLithInterval = new LithQualifier(db, (LithQualifier) lithInterval);
            else
                wsLithInterval = new LithInterval(db, (LithInterval) lithInterval);
            lithIntervals.add(wsLithInterval);
        }
    }

    /**
     * Cores are copied one by one, and those that cannot be added are skipped. Core images are
     * skipped when a held image's top is within 0.01. The core shift is copied only when
     * requested, when the link has shifts and when none is held.
     */
    public void fillCores(List<CoredInterval> cores, List<CoreImage> coreImages, boolean coreShift) throws SBException, SQLException {
        if (cores != null && cores.size() > 0) {
            if (this.cores == null) this.cores = new Cores(db);
            for (CoredInterval coredInterval : cores) {
                CoredInterval wsCoredInterval = new CoredInterval(coredInterval);
                try {
                    this.cores.add(wsCoredInterval);
                } catch (SBException e) {
                    // intervals that cannot be added are skipped
                }
            }
        }

        if (coreImages != null && coreImages.size() > 0) {
            if (this.coreImages == null)
                this.coreImages = new LinkedList<>();
            nextCoreImage:
            for (CoreImage coreImage : coreImages) {
                for (CoreImage existing : this.coreImages)
                    if (Math.abs(existing.getTopDepth() - coreImage.getTopDepth()) < 0.01)
                        continue nextCoreImage;
                CoreImage wsCoreImage = new CoreImage(db, coreImage);
                this.coreImages.add(wsCoreImage);
            }
        }
        if (coreShift && link.hasShifts() && this.coreShift == null)
            this.coreShift = new Coreshift(link.getCoreShift());
    }

    /**
     * Adds analyses, sample copies, and analyst headers where requested
     * if the analyst is not already present. Existing analyses are kept;
     * their occurrences are filled when requested and none are held.
     *
     * @param dbDtls      the vector of db smpdtls to copy
     * @param occurrences true to include occurrence lists
     * @param synSchID    the synonym scheme to copy occurrences from, 0 for taxon scheme
     * @throws java.sql.SQLException on DB error
     * @throws SBException  on sbugs error
     */
    public void fillAnalyses(List<Smpdtl> dbDtls, boolean occurrences, int synSchID) throws SQLException, SBException {
        // A user missing from the workspace is filled from the linked database. The analyst header
        // is looked up with true, so it is created in the workspace when absent.
        Statement dbStmt = link.getDataModel().getDatabase().createStatement();
        for (Smpdtl smpdtl : dbDtls) {
            Sample dbSample = smpdtl.getSample();
            Sample wsSample;
            if (!hasSample(dbSample))
                wsSample = addSampleCopy(null, dbSample);
            else
                wsSample = getSample(dbSample.getSampID());
            if (db.getUser(smpdtl.getHeader().getAnalystUsrid()) == null)
                db.fillUser(link.db, smpdtl.getHeader().getAnalystUsrid());
            AnalystHeader wsHeader = getAnalystHeader(smpdtl.getHeader().getAnalyst(),
                    smpdtl.getDiscID(), smpdtl.getAnalyNo(), true);
            Smpdtl wsDtl = wsSample.getSmpdtl(smpdtl.getDiscID(), wsHeader.getAnalyst(), wsHeader.getAnalyNumber());
            if (wsDtl != null) {
                if (occurrences && wsDtl.getNOccs() == 0)
                    wsDtl.fillOccurrences(dbStmt, synSchID);
                continue;
            }
            wsDtl = new Smpdtl(db, smpdtl, wsSample, wsHeader);
            if (occurrences)
                wsDtl.fillOccurrences(dbStmt, synSchID);
            wsSample.insert(wsDtl);
        }
        dbStmt.close();
    }

    /**
     * Returns the workspace sample with this ID, or copies it from the linked well when the
     * workspace lacks it.
     */
    public Sample fillSample(int sampID) throws SQLException, SBException {
        // Create sample vector from database if not already present
        getSamples();

        Sample wsSample = getSample(sampID);
        if (wsSample == null) {
            Sample dbSample = link.getSample(sampID);
            wsSample = addSampleCopy(null, dbSample);
        }
        return wsSample;
    }

    /**
     * Finds the workspace interp with the header's ID, or creates one from the linked database
     * interp when absent. It then fills the selected types and ends with a monitor reset and a
     * status refresh. wsHdr must have a linked header.
     */
    public void fillData(Set<Integer> dataTypes, InterpHdr wsHdr) throws SQLException, SBException, SBPermissionException {
        if (link == null) return;
        WellInterp wsWellInterp = null;
        Iterator<WellInterp> it = getInterpIterator();
        while (it.hasNext()) {
            WellInterp wsInterp = it.next();
            if (wsInterp.getHeader().getInterpID() == wsHdr.getInterpID()) {
                wsWellInterp = wsInterp;
                break;
            }
        }
        if (wsWellInterp == null) {
            LOGGER.log(Level.FINE, "Adding Interp in wsWell.fillData: " + wsHdr.toString());
            wsWellInterp = new WellInterp(db, link.getInterp(wsHdr.getLink().getInterpID()), wsHdr);
            interps.add(wsWellInterp);
        }

        WellInterp dbWellInterp = link.getInterp(wsHdr.getLink().getInterpID());
        wsWellInterp.fillWorkspace(dataTypes, dbWellInterp, this, link);
        resetDataMonitors();
        updateStatus(dataTypes);
    }

    /**
     * Compares sample IDs only, so a database sample and its workspace copy match.
     */
    public boolean hasSample(Sample sample) throws SQLException, SBException {
        for (Sample current : getSamples()) {
            if (sample.getSampID() == current.getSampID()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasTDorTop() {
        // For type 'W', a TD below 0.0029 counts as missing. For type 'O', a kickoff value above
        // 0.0029 gives false. Any other type returns true.
        if (getType() == 'W' && getHeader().getTD() < 0.0029f) return false;
        if (getType() == 'O' && getHeader().getKickoValue() > 0.0029f) return false;
        return true;
    }

    @Override
    public Sample addSampleCopy(Statement stmt, Sample dbSample)
            throws SampleInsertException, SBException, SQLException {
        // Valid only in a disconnected model. The copy keeps the database sample's ID, is linked
        // to it and is marked STORED.
        assert !db.isConnected();
        Sample.Builder builder = Sample.copyToWorkspace(db, dbSample);
        Sample wsSample;
        try {
            wsSample = addSample(builder, dbSample.getSampID(), null);
            wsSample.setLink(dbSample);
        } catch (SBPermissionException e) {
            throw new IllegalStateException("Unexpected exception in workspace", e);
        }
        wsSample.status = STORED;
        return wsSample;
    }

    @Override
    public Sample addSample(Double topDepth, Double baseDepth, String sampleType, String label)
            throws SQLException, SampleInsertException {
        // A permission error is treated as unexpected in the workspace and rethrown as an
        // unchecked IllegalStateException.
        try {
            return super.addSample(topDepth, baseDepth, sampleType, label);
        } catch (SBPermissionException pe) {
            throw new IllegalStateException("Unexpected PermissionException in workspace", pe);
        }
    }

    @Override
    public Coreshift getCoreShift() throws SQLException {
        // While linked, the core shift returned is the linked well's, not one held by the
        // workspace well.
        if (link != null) return link.getCoreShift();
        else return super.getCoreShift();
    }
}
