package model2_1;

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
import java.util.zip.ZipFile;

import model2_1.api.Discipline;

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
 * Workspace copy of a well. Keeps track of which of its data is stored in its linked database well; can fill itself from a subset of
 * the linked well's data, or be loaded from a SbugsML file, and can store its data to the linked well. Keeps data monitors per data
 * type holding the status and the data ranges displayed in the data status table. Methods fillX copy data from the linked well, unloadX
 * remove it from memory without deleting anything from the linked well.
 */
public class WsWell extends Well implements SbugsStatus
{
	Well link = null;

	// data monitors - outer map keyed by interpID (zero for non-interpretation
	// data), inner maps keyed by data type
	HashMap<Integer, HashMap> monitors = new HashMap<>();

	// used for wells in interpretations loaded from files
	public String fileName;

	/**
	 * constructs wells belonging to interpretations loaded from files, which do not have a link to a database well
	 *
	 * @param ws
	 * @param wellID
	 * @param filePath
	 */
	WsWell(SBdb ws, int wellID, String filePath) throws SQLException,
		SBException, SBPermissionException
	{
		super(ws, wellID);
		// A workspace well built from a file must belong to a disconnected model; a connected
		// model is refused before any field is set.
		if (ws.isConnected())
			throw new IllegalArgumentException("Attempt to create WsWell in connected model");
		if (filePath != null)
		{
			String temp;
			// Only a backslash separator is recognised; a path using forward slashes is kept whole
			// and gets the ".." prefix unchanged.
			if (filePath.contains("\\"))
				temp = filePath.substring(filePath.lastIndexOf('\\'));
			else
				temp = filePath;
			// lastIndexOf keeps the backslash in temp, so a path ending in a backslash gives "\"
			// and then "..\", never an empty string; the else branch only runs for an empty
			// filePath.
			if (temp.length() > 0)
				this.fileName = ".." + temp;
			else
				this.fileName = filePath;
		}
	}

	public Well getLink()
	{
		return link;
	}

	/**
	 *
	 * @param interpID the interpID, zero if well data
	 * @param dataType the data type
	 * @return the monitor, created if not yet present
	 */
	public DTMonitor getMonitor(int interpID, int dataType) throws SBException
	{
		// Non-interpretation data types are always filed under interpID zero, whatever the caller
		// passes, so well data has one monitor per type across all interps.
		if (!SBdb.isInterpDataType(dataType))
			interpID = 0;
		// Both levels are created on demand, so this never returns null; callers' null checks on
		// the monitor are always true.
		HashMap<Integer, DTMonitor> map = monitors.get(interpID);
		if (map == null)
		{
			map = new HashMap<>();
			monitors.put(interpID, map);
		}
		DTMonitor monitor = map.get(dataType);
		if (monitor == null)
		{
			monitor = new DTMonitor();
			map.put(dataType, monitor);
		}
		return monitor;
	}

	void removeMonitor(int interpID, int dataType) throws SBException
	{
		// Uses the same key folding as getMonitor, so a non-interp type removes the monitor stored
		// under zero.
		if (!SBdb.isInterpDataType(dataType))
			interpID = 0;
		HashMap<Integer, DTMonitor> map = monitors.get(interpID);
		// Removing from a missing interp map is a no-op; the empty inner map, once created, is
		// kept.
		if (map == null)
			return;
		map.remove(dataType);
	}

	public void removeInterp(InterpHdr interpHdr) throws SBException
	{
		// The interp is looked up by ID in this well, not by the header object passed in.
		WellInterp wellInterp = super.getInterp(interpHdr.getInterpID());
		super.removeInterp(wellInterp);
	}

	/**
	 * constructs a workspace well linked to the given database well - copies its header and links the interp headers
	 *
	 * @param ws
	 * @param well
	 */
	WsWell(SBdb ws, Well well) throws SQLException, SBException,
		SBPermissionException
	{
		// The workspace well takes the database well's ID, so samples and interps keep matching
		// IDs between the two.
		super(ws, well.getWellID());
		link = well;
		// copy well header
		header.copy(well.header);
		// load interp headers- wells do this themselves
		loadInterps();
		// Each workspace interp header is linked to the header of the interp with the same ID in
		// the database well; this assumes the database well has every interp that loadInterps
		// found here.
		Iterator<WellInterp> it = this.getInterpIterator();
		while (it.hasNext())
		{
			WellInterp wellInterp = it.next();
			wellInterp.getHeader().setLink(link.getInterp(wellInterp.interpID).getHeader());
		}
	}

	/**
	 * all of following 'update' methods update well data for given data types - update means compare fields to a Database well to which it
	 * is matched - if no linked well, well's status for each field is NOTSTORED - otherwise it has the status of the worst error between
	 * itself and the linked well.
	 *
	 * @throws SBException
	 */
	public void updateLithologyStatus(boolean reloadRange)
		throws SBException, SQLException
	{
		// Lithology is data type 21. The monitor is fetched before the null check so an absent
		// list still clears the monitor to unknown with no data.
		DTMonitor monitor = getMonitor(0, 21);
		if (lithIntervals == null)
		{
			monitor.setStatus(UNKNOWN);
			monitor.setHasData(false);
			return;
		}
		System.out.println("WsWell " + getWellName() + " updating lithology status...");
		// The monitor is never null here; reloadRange alone decides whether the cached range is
		// thrown away.
		if ((monitor != null) && reloadRange)
		{
			monitor.setStatus(UNKNOWN);
			if (monitor.getLink() != null)
				monitor.getLink().setStatus(UNKNOWN);
		}
		// Status must be unknown before this call for the range to be recomputed from the data;
		// otherwise the cached range is reused.
		this.getNonInterpDataRange(21, this.getWellUnits());
		if (lithIntervals.size() > 0)
		{
			// Resetting to unknown before merging makes the result depend only on the intervals
			// below, not on the NODATA or range status left by the range refresh.
			monitor.setStatus(UNKNOWN);
			for (int i = 0; i < lithIntervals.size(); i++)
			{
				LithBase lith = lithIntervals.get(i);
				if (lith instanceof LithQualifier)
				{
					LithQualifier qual = (LithQualifier) lith;
					// First check against its own list finds duplicates within this well; only if
					// that gave no conflict is it compared with the linked well, so an internal
					// conflict always wins.
					qual.updateStatus(lithIntervals, false);
					// An empty linked list is skipped so each interval keeps its internal status
					// rather than being compared with nothing.
					if ((qual.status != CONFLICT) && (link != null) && (link.getLithIntervals().size() > 0))
						qual.updateStatus(link.getLithIntervals(), true);
				}
				else
				{
					lith.updateStatus(lithIntervals, false);
					if ((lith.status != CONFLICT) && (link != null) && (link.getLithIntervals().size() > 0))
						lith.updateStatus(link.getLithIntervals(), true);
				}
				// The monitor ends up with the merged status of every interval, e.g. one stored
				// and one not stored interval merge to whatever MergeStatus gives for that pair.
				monitor.setStatus(MergeStatus.merge(monitor.getStatus(), lith.status));
			}
		}
	}

	public void updateCoreStatus(boolean reloadRange)
		throws SBException, SQLException
	{
		// Cores are type 19; with no core list the monitor is left untouched.
		if (getCores() == null)
			return;
		System.out.println("WsWell " + getWellName() + " updating Cores status...");
		DTMonitor monitor = getMonitor(0, 19);
		if (reloadRange)
		{
			monitor.setStatus(UNKNOWN);
			if ((link != null) && monitor.getLink() != null)
				monitor.getLink().setStatus(UNKNOWN);
		}
		this.getNonInterpDataRange(19, this.getWellUnits());
		if (getCores().getSize() > 0)
		{
			monitor.setStatus(UNKNOWN);
			// Same two-pass rule as lithology: internal duplicates first, then the linked well
			// only when no conflict was found.
			for (CoredInterval core : getCores().getList())
			{
				core.updateStatus(getCores());
				if ((link != null) && (core.status != CONFLICT))
					core.updateStatus(link.getCores());
				monitor.setStatus(MergeStatus.merge(monitor.getStatus(), core.status));
			}
		}
	}

	public void updateCurvesStatus(boolean reloadRange)
		throws SBException, SQLException
	{
		if (curves == null)
			return;
		System.out.println("WsWell " + getWellName() + " updating curves status...");
		// Curves are type 23. A curve counts as stored only when the linked well has a curve with
		// an equal sort entry; nothing else of the curve is compared.
		DTMonitor monitor = getMonitor(0, 23);
		if (reloadRange)
		{
			monitor.setStatus(UNKNOWN);
			if ((link != null) && (monitor.getLink() != null))
				monitor.getLink().setStatus(UNKNOWN);
		}
		this.getNonInterpDataRange(23, this.getWellUnits());
		if (!curves.getCurves().isEmpty())
		{
			monitor.setStatus(UNKNOWN);
			for (Curve curve : curves.getCurves())
			{
				// Stays NOTSTORED when there is no link or no match, so an unlinked well shows
				// every curve as not stored.
				Color curveStatus = SbugsStatus.NOTSTORED;
				if (link != null)
					for (Curve linkCurve : link.getCurves().getCurves())
					{
						if (linkCurve.getSortEntry().equals(curve.getSortEntry()))
						{
							curveStatus = STORED;
							break;
						}
					}
				monitor.setStatus(MergeStatus.merge(monitor.getStatus(), curveStatus));
			}
		}
	}

	/**
	 * updates the status of the analyst headers against those of the linked well
	 */
	public void updateAnalystHeadersStatus()
		throws SQLException, SBException
	{
		// no linked well
		if (link == null)
			return;
		// The linked well's headers are read before this well reloads its own, so the comparison
		// is against the database list.
		List<AnalystHeader> dbHdrs = link.getAnalystHeaders();
		// load well headers
		loadAnalystHeaders();
		if (getAnalystHeaders().isEmpty() == false)
			System.out.println("WsWell " + getWellName() + " updating analyst header status...");
		for (AnalystHeader hdr : this.getAnalystHeaders())
		{
			// Only headers that name an abundance or environment scheme are checked; others go
			// straight to the status update.
			if ((hdr.getAbnSchID() > 0) || (hdr.getEnvSchID() > 0))
			{
				boolean hasAbn = false, hasEnv = false;
				for (Smpdtl dtl : getAnalyses(hdr.getDiscID(), hdr.getAnalyst(), hdr.getAnalyNumber()))
				{
					// A positive proximal or distal value counts as environment data; any
					// semi-quantitative data counts as abundance data.
					if ((dtl.getProximal() > 0) || (dtl.getDistal() > 0))
						hasEnv = true;
					if (dtl.hasSemiQuantData(null) != null)
						hasAbn = true;
					// Both kinds found, so the rest of the analyses cannot change anything.
					if (hasAbn && hasEnv)
						break;
				}
				// no data of the type - so no point in having the scheme. Set the
				// values that were false to -1 before the header status is updated
				if (!hasAbn)
					hdr.setAbnScheme(-1);
				if (!hasEnv)
					hdr.setEnvScheme(-1);
			}
			// The status is computed after the unused schemes were cleared, so a scheme with no
			// data does not show as a difference.
			hdr.updateStatus(dbHdrs);
		}
	}

	public void updateTVDStatus(boolean reloadRange)
		throws SBException, SQLException
	{
		// no data - so cannot update view
		if (TVD == null)
			return;
		System.out.println("WsWell " + getWellName() + " updating TVD status...");
		// TVD is type 25.
		DTMonitor monitor = getMonitor(0, 25);
		if ((monitor != null) && reloadRange)
		{
			monitor.setStatus(UNKNOWN);
			if (monitor.getLink() != null)
				monitor.getLink().setStatus(UNKNOWN);
		}
		// Refreshing the range with status unknown may set the monitor to NODATA; the final status
		// is written over it at the end.
		this.getNonInterpDataRange(25, this.getWellUnits());
		// comparison stops at the first conflict; a point with no matching depth is not stored
		boolean stored = false, conflict = false, notstored = false;
		// no linked data
		if ((link == null) || (link.getTVDlist(false) == null) || (link.getTVDlist(false).getList().isEmpty()))
		{
			if (TVD.getSize() > 0)
				TVD.setStatus(NOTSTORED);
		}
		else
			// link != null; can be either conflict or stored or notstored
			outer: 
			for (TVDepth wsTVDepth : TVD.getList())
			{
				boolean matched = false;
				for (TVDepth dbTVDepth : link.getTVDlist(false).getList())
					if (Math.abs(dbTVDepth.getDDepth() - wsTVDepth.getDDepth()) < 0.002899999963119626)
					{
						if (Math.abs(wsTVDepth.getTVDepth() - dbTVDepth.getTVDepth()) < 0.002899999963119626)
							stored = true;
						else
							conflict = true;
						matched = true;
						break;
					}
				if (!matched)
					notstored = true;
				if (conflict)
					break outer;
			}
		// Conflict wins over everything; if no flag was set, for example an empty workspace list,
		// the list status is left as it was.
		if (conflict)
			TVD.setStatus(CONFLICT);
		else
			if ((stored) && (notstored))
				TVD.setStatus(PARTSTORED);
			else
				if ((notstored) && (!stored))
					TVD.setStatus(NOTSTORED);
				else
					if ((stored) && (!notstored))
						TVD.setStatus(STORED);
		// The monitor simply mirrors the list status; no per-point merge is done for TVD.
		monitor.setStatus(TVD.getStatus());
	}

	public void updateTWTStatus(boolean reloadRange)
		throws SBException, SQLException
	{
		// no data - so cannot update view
		if (TWT == null)
			return;
		System.out.println("WsWell " + getWellName() + " updating TWT status...");
		// TWT is type 26 and uses the same per-point rule and 0.0029 tolerance as TVD, comparing
		// depth then two-way time.
		DTMonitor monitor = getMonitor(0, 26);
		if ((monitor != null) && reloadRange)
		{
			monitor.setStatus(UNKNOWN);
			if (monitor.getLink() != null)
				monitor.getLink().setStatus(UNKNOWN);
		}
		this.getNonInterpDataRange(26, this.getWellUnits());
		// comparison stops at the first conflict; a point with no matching depth is not stored
		boolean stored = false, conflict = false, notstored = false;
		// no linked data
		if ((link == null) || (link.getTWTlist() == null) || (link.getTWTlist().getList().isEmpty()))
		{
			if (TWT.getSize() > 0)
				TWT.setStatus(NOTSTORED);
		}
		else
			// link != null; can be either conflict or stored or notstored
			outer: 
			for (TWTDepth wsTWTDepth : TWT.getList())
			{
				boolean matched = false;
				for (TWTDepth dbTWTDepth : link.getTWTlist().getList())
					if (Math.abs(dbTWTDepth.getDepth() - wsTWTDepth.getDepth()) < 0.002899999963119626)
					{
						if (Math.abs(wsTWTDepth.getTWT() - dbTWTDepth.getTWT()) < 0.002899999963119626)
							stored = true;
						else
							conflict = true;
						matched = true;
						break;
					}
				if (!matched)
					notstored = true;
				if (conflict)
					break outer;
			}
		if (conflict)
			TWT.setStatus(CONFLICT);
		else
			if ((stored) && (notstored))
				TWT.setStatus(PARTSTORED);
			else
				if ((notstored) && (!stored))
					TWT.setStatus(NOTSTORED);
				else
					if ((stored) && (!notstored))
						TWT.setStatus(STORED);
		monitor.setStatus(TWT.getStatus());
	}

	public void updateCasingStatus(boolean reloadRange)
		throws SBException, SQLException
	{
		if (casing == null)
			return;
		System.out.println("WsWell " + getWellName() + " updating Casing status...");
		// Casing is type 20; the same two-pass duplicate-then-link rule as cores.
		DTMonitor monitor = getMonitor(0, 20);
		if ((monitor != null) && reloadRange)
		{
			monitor.setStatus(UNKNOWN);
			if ((link != null) && monitor.getLink() != null)
				monitor.getLink().setStatus(UNKNOWN);
		}
		this.getNonInterpDataRange(20, this.getWellUnits());
		if (casing.getSize() > 0)
		{
			monitor.setStatus(UNKNOWN);
			for (int i = 0; i < casing.getSize(); i++)
			{
				CasingPoint casingPoint = casing.getCasingPoint(i);
				casingPoint.updateStatus(casing);
				if ((link != null) && (casingPoint.status != CONFLICT))
					casingPoint.updateStatus(link.getCasing());
				monitor.setStatus(MergeStatus.merge(monitor.getStatus(), casingPoint.status));
			}
		}
	}

	public void updateSampleLithologyStatus(boolean reloadRange)
		throws SBException, SQLException
	{
		// Sample lithology is type 22 and is only updated when at least one sample has a non-empty
		// lithology.
		if (this.getSamples() == null)
			return;
		boolean found = false;
		for (Sample sample : this.getSamples())
			if ((sample.getLithology() != null) && (sample.getLithology().lithology.isEmpty() == false))
			{
				found = true;
				break;
			}
		if (!found)
			return;
		System.out.println("WsWell " + getWellName() + " updating sample lithology status...");
		DTMonitor monitor = getMonitor(0, 22);
		if ((monitor != null) && reloadRange)
		{
			monitor.setStatus(UNKNOWN);
			if ((link != null) && monitor.getLink() != null)
				monitor.getLink().setStatus(UNKNOWN);
		}
		this.getNonInterpDataRange(22, this.getWellUnits());
		if (this.getSamples().size() > 0)
		{
			monitor.setStatus(UNKNOWN);
			for (int i = 0; i < this.getSamples().size(); i++)
			{
				Sample sample = this.getSamples().get(i);
				// Samples without lithology do not affect the status. Passing null when the sample
				// has no link gives the lithology's own status without a comparison.
				if ((sample.getLithology() != null) && (sample.getLithology().getLithology().isEmpty() == false))
					monitor.setStatus(
						MergeStatus.merge(
							monitor.getStatus(),
							sample.getLithology().getStatus(
								(link == null) || (sample.link == null) ? null
									: sample.link.getLithology())));
			}
		}
	}

	public void updateMarkersStatus(boolean reloadRange)
		throws SBException, SQLException
	{
		if (markers == null)
			return;
		System.out.println("WsWell " + getWellName() + " updating marker status...");
		// Markers are type 24.
		DTMonitor monitor = getMonitor(0, 24);
		if ((monitor != null) && reloadRange)
		{
			monitor.setStatus(DTMonitor.UNKNOWN);
			if (monitor.getLink() != null)
				monitor.getLink().setStatus(DTMonitor.UNKNOWN);
		}
		this.getNonInterpDataRange(24, this.getWellUnits());
		if (markers.getSize() > 0)
		{
			monitor.setStatus(UNKNOWN);
			for (int i = 0; i < markers.getSize(); i++)
			{
				SeismicMarker marker = markers.get(i);
				marker.updateStatus(markers);
				if ((link != null) && (marker.status != CONFLICT))
					marker.updateStatus(link.markers);
				monitor.setStatus(MergeStatus.merge(monitor.getStatus(), marker.status));
			}
		}
	}

	/**
	 * update all statuses and data ranges - called after the WsWell has loaded its data and its well link.
	 */
	public void updateStatus()
		throws SQLException, SBException
	{
		System.out.println("Full update status");
		// Samples are updated before interps because interp data and sample ages refer to samples.
		this.updateHeaderStatus();
		this.updateAnalystHeadersStatus();
		this.updateSampleStatus(true);
		// The linked well's interps must be loaded before any interp is compared with its linked
		// interp.
		if (link != null)
			link.loadInterps();
		Iterator<WellInterp> it = getInterpIterator();
		while (it.hasNext())
			updateInterpStatus(it.next(), this.getWellUnits());
		this.updateCoreStatus(true);
		this.updateCasingStatus(true);
		this.updateMarkersStatus(true);
		this.updateTVDStatus(true);
		this.updateTWTStatus(true);
		this.updateLithologyStatus(true);
		this.updateSampleLithologyStatus(true);
		this.updateCurvesStatus(true);
	}

	/**
	 * updateStatus for specific Set of data types
	 *
	 * @param dTypes the data types to update
	 */
	public void updateStatus(Set<Integer> dTypes)
		throws SQLException, SBException
	{
		// some data types combine under a single updateX method
		boolean samplesUpdated = false, allBCMUpdated = false, allZonesUpdated = false;

		// Several data types share one update method; the flags make each shared method run once
		// per call even if many of its types are in the set.
		for (Integer i : dTypes)
			if (SBdb.isInterpDataType(i))
			{
				// Zone types 10 to 12 and comment types 3, 5, 7 and 9 each update the whole group,
				// so later members of a group are skipped with continue.
				switch (i)
				{
					case 10:
					case 11:
					case 12:
						if (allZonesUpdated)
							continue;
						else
							allZonesUpdated = true;
						break;
					case 3:
					case 5:
					case 7:
					case 9:
						if (allBCMUpdated)
							continue;
						else
							allBCMUpdated = true;
						break;
				}
				Iterator<WellInterp> it = getInterpIterator();
				while (it.hasNext())
					updateInterpTypeStatus(it.next(), i, this.getWellUnits());
			}
			else
				switch (i)
				{
					// samples and analyses
					case 1:
					// Types 1, 2, 4, 6 and 8 are samples and the four analysis disciplines, all
					// handled by updateSampleStatus.
					case 2:
					case 4:
					case 6:
					case 8:
						if (!samplesUpdated)
						{
							updateSampleStatus(true);
							samplesUpdated = true;
						}
						break;
					case 19:
						updateCoreStatus(true);
						break;
					case 20:
						updateCasingStatus(true);
						break;
					case 21:
						updateLithologyStatus(true);
						break;
					case 22:
						updateSampleLithologyStatus(true);
						break;
					case 23:
						updateCurvesStatus(true);
						break;
					case 24:
						updateMarkersStatus(true);
						break;
					case 25:
						updateTVDStatus(true);
						break;
					case 26:
						updateTWTStatus(true);
						break;
					default:
						// Any non-interp type without a case here is rejected, so new data types
						// must be added to this switch.
						throw new SBException("Unrecognised data type is WsWell.updateStatus: " + i);
				}
	}

	/**
	 * updates the status of the samples and their analyses against the linked well. A sample is not stored, stored or conflict
	 * (duplicate sort entry within this well); its analyses are merged into the monitor of their discipline.
	 */
	public void updateSampleStatus(boolean refreshRange)
		throws SBException, SQLException
	{
		// do nothing if no samples
		if (this.getSamples().isEmpty())
			return;
		System.out.println("WsWell " + getWellName() + " updating Sample status...");
		// samples and the four analysis disciplines
		if (refreshRange)
		{
			// Monitors for samples and the four disciplines are reset together because one pass
			// below fills all of them.
			DTMonitor monitor = getMonitor(0, 1);
			monitor.setStatus(UNKNOWN);
			monitor = getMonitor(0, 2);
			monitor.setStatus(UNKNOWN);
			monitor = getMonitor(0, 4);
			monitor.setStatus(UNKNOWN);
			monitor = getMonitor(0, 6);
			monitor.setStatus(UNKNOWN);
			monitor = getMonitor(0, 8);
			monitor.setStatus(UNKNOWN);
		}
		// Each range refresh may mark its monitor NODATA; the sample monitor is reset again after
		// this so the merge starts clean.
		this.getNonInterpDataRange(1, this.getWellUnits());
		this.getNonInterpDataRange(2, this.getWellUnits());
		this.getNonInterpDataRange(4, this.getWellUnits());
		this.getNonInterpDataRange(6, this.getWellUnits());
		this.getNonInterpDataRange(8, this.getWellUnits());
		// Analyses of the linked well must be loaded so each analysis can find its linked
		// analysis.
		if (link != null)
			link.loadAnalyses();
		// iterate over samples; update their status against samples in linked well
		getMonitor(0, 1).setStatus(UNKNOWN);
		// The duplicate check is quadratic in the number of samples.
		for (Sample sample : this.getSamples())
		{
			// duplicate sort entry within this well - conflict
			sample.status = Sample.NOTSTORED;
			for (Sample comp : getSamples())
				if ((sample != comp) && (comp.getSortEntry().equals(sample.getSortEntry())))
				{
					sample.status = Sample.CONFLICT;
					break;
				}
			// A conflicting sample keeps any link it already had; an unlinked well clears every
			// sample link.
			if ((link == null) || (sample.status == Sample.CONFLICT))
				if (link == null)
					sample.setLink(null);
				else
					;
			else
			{
				// set its status against link and link
				for (Sample comp : link.getSamples())
					if (sample.isFuncEquivalent(comp))
					{
						sample.status = SbugsStatus.STORED;
						sample.updateStatus(comp);
						sample.setLink(comp);
					}
				// no match found
				if (sample.status == Sample.NOTSTORED)
					sample.setLink(null);
			}
			DTMonitor monitor = getMonitor(0, 1);
			monitor.setStatus(MergeStatus.merge(monitor.getStatus(), sample.getStatus()));
			monitor.setHasData(true);
			for (int j = 0; j < sample.analyses.size(); j++)
			{
				Smpdtl smpdtl = sample.analyses.get(j);
				// no linked sample or no linked analysis - not stored
				if (sample.link == null || (sample.link != null && smpdtl.link == null))
				{
					smpdtl.status = Smpdtl.NOTSTORED;
					smpdtl.updateStatus();
				}
				else
					smpdtl.updateStatus(smpdtl.link);
				// merge the analysis status into the monitor of its discipline
				monitor = getMonitor(0, SBdb.did2dtype(smpdtl.getDiscID()));
				monitor.setStatus(MergeStatus.merge(monitor.getStatus(), smpdtl.getStatus()));
				monitor.setHasData(true);
			}
		}
	}

	/**
	 * clears all data monitors
	 */
	public void resetDataMonitors()
	{
		// Clears both interp and well monitors, so every range and status is recomputed on the
		// next request.
		monitors.clear();
	}

	public void resetInterpDataMonitors(Set<Integer> dataTypes, int interpID)
		throws SBException
	{
		for (int dType : dataTypes)
			if ((dType != 0) && (SBdb.isInterpDataType(dType)))
				removeMonitor(interpID, dType);
	}

	/**
	 * GUI-called routine to get the data range of this well for a data type, for the status grid
	 */
	public DTMonitor getDataMonitor(int dType, char units, int interpID)
		throws SQLException, SBException
	{
		// 'D' means the well's own units.
		if (units == 'D')
			units = this.getHeader().getWellUnits();
		DTMonitor monitor = getMonitor(interpID, dType);
		if (SBdb.isInterpDataType(dType))
		{
			WellInterp interp = getInterp(interpID);
			// A well ID of zero is passed when there is no linked well.
			this.getInterpDataRange(
				interp,
				link != null ? link.getWellID() : 0,
				dType,
				units);
		}
		else
			this.getNonInterpDataRange(dType, units);
		return monitor;
	}

	/**
	 * for status grid - fills dataMonitor for dataType and sets the status string for it
	 */
	public DTMonitor getInterpDataRange(WellInterp interp, int wellID,
		int dType, char units)
		throws SQLException, SBException
	{
		String range;
		DTMonitor monitor = getMonitor(interp.interpID, dType);
		// The range is only recomputed when the status is unknown; any other status means the
		// cached range is still valid.
		if (monitor.getStatus() == UNKNOWN)
			interp.refreshDataRange(wellID, dType, monitor);
		// An empty range is shown as "(No data)" and marked NODATA, which also makes the next
		// request reuse it until reset.
		if (!monitor.isHasData())
		{
			monitor.setStatusString("(No data)");
			monitor.setStatus(SbugsStatus.NODATA);
		}
		else
		{
			// Both ends are printed with two decimals in the chosen units, for example "1200.00 -
			// 1850.50".
			range =
				SB.getDepthString(monitor.getDepthFrom(), units, 2, this
					.getType())
					+ " - "
					+ SB.getDepthString(monitor.getDepthTo(), units, 2, this
						.getType());
			monitor.setStatusString(range);
		}
		if (link != null)
		{
			// The linked side is kept in a second monitor hanging off this one and created on
			// first use.
			if (monitor.getLink() == null)
				monitor.setLink(new DTMonitor());
			InterpHdr linkInterpHdr = interp.getHeader().getLink();
			// Without a linked interp header, the linked monitor is never refreshed and keeps its
			// current values.
			if ((linkInterpHdr != null)
				&& (monitor.getLink().getStatus() == UNKNOWN))
				try
				{
					link.getInterp(linkInterpHdr.getInterpID())
						.refreshDataRange(wellID, dType, monitor.getLink());
				}
				catch (SBException ex)
				{
					monitor.getLink().setHasData(false);
				}
			if (!monitor.getLink().isHasData())
			{
				monitor.getLink().setStatusString("(No data)");
				monitor.getLink().setStatus(SbugsStatus.NODATA);
			}
			else
			{
				range =
					SB.getDepthString(monitor.getLink().getDepthFrom(), units, 2, getType())
						+ " - "
						+ SB.getDepthString(
							monitor.getLink().getDepthTo(),
							units,
							2, getType());
				monitor.getLink().setStatusString(range);
			}
		}
		return monitor;
	}

	public DTMonitor getNonInterpDataRange(int dType, char units)
		throws SQLException, SBException
	{
		String range;
		DTMonitor monitor = getMonitor(0, dType);
		// Same caching rule as the interp version: unknown status forces a refresh from this
		// well's data.
		if (monitor.getStatus() == UNKNOWN)
			refreshDataRange(dType, monitor);
		if (!monitor.isHasData())
		{
			monitor.setStatusString("(No data)");
			monitor.setStatus(SbugsStatus.NODATA);
		}
		else
		{
			range =
				SB.getDepthString(monitor.getDepthFrom(), units, 2, this
					.getType())
					+ " - "
					+ SB.getDepthString(monitor.getDepthTo(), units, 2, this
						.getType());
			monitor.setStatusString(range);
		}
		if (link != null)
		{
			if (monitor.getLink() == null)
				monitor.setLink(new DTMonitor());
			if (monitor.getLink().getStatus() == UNKNOWN)
				try
				{
					// Read failures on the linked well are turned into no data for the linked
					// monitor.
					link.refreshDataRange(dType, monitor.getLink());
				}
				catch (SBException ex)
				{
					monitor.getLink().setHasData(false);
				}
			if (!monitor.getLink().isHasData())
			{
				monitor.getLink().setStatusString("(No data)");
				monitor.getLink().setStatus(SbugsStatus.NODATA);
			}
			else
			{
				range =
					SB.getDepthString(monitor.getLink().getDepthFrom(), units, 2, getType())
						+ " - "
						+ SB.getDepthString(
							monitor.getLink().getDepthTo(),
							units,
							2,
							getType());
				monitor.getLink().setStatusString(range);
			}
		}
		return monitor;
	}

	/*
	 * writes XML version of this well
	 */
	public List<Integer> writeXML(BufferedWriter out, int indent, char units,
		Set<Integer> dataTypes, List<File> files)
		throws IOException, SBException, SQLException
	{
		String ind = SB.getXMLIndent(indent);
		List<Integer> userIDList = new LinkedList<>();
		// Order matters for the file: header, analyst headers, samples, interps, then the per-type
		// sections; the file constructor reads them back by element name.
		out.write(ind + "<WellHeader>\n");
		// Every writer returns the user IDs it referred to, so the caller can write those users
		// into the same file.
		userIDList.addAll(this.getHeader().writeXML(out, indent + 3));
		out.write(ind + "</WellHeader>\n");
		// write analyst headers
		Iterator ita = getAnalystHeaderIterator();
		while (ita.hasNext())
		{
			AnalystHeader analyHdr = (AnalystHeader) ita.next();
			out.write(ind + "<AnalystHeader DisciplineID=\""
				+ analyHdr.getDiscipline().getChar() + "\">\n");
			userIDList.addAll(analyHdr.writeXML(out, indent + 3, units));
			out.write(ind + "</AnalystHeader>\n");
		}
		for (int i = 0; i < this.getSamples().size(); i++)
		{
			Sample sample = (Sample) this.getSamples().get(i);
			out.write(ind + "<Sample Label=\""
				+ SB.getXMLstring(sample.toString(this.getWellUnits())) + "\">\n");
			userIDList.addAll(sample.writeXML(out, indent + 3,
				this.getWellUnits(), files));
			out.write(ind + "</Sample>\n");
		}
		Iterator itWellInterp = getInterpIterator();
		while (itWellInterp.hasNext())
		{
			WellInterp wellInterp = (WellInterp) itWellInterp.next();
			// Interps with no data are left out of the file.
			if (wellInterp.hasData())
			{
				out.write(ind + "<WellInterpretation " + "Description=\""
					+ SB.getXMLstring(wellInterp.getHeader().getDescription()) + "\">\n");
				userIDList.addAll(wellInterp.writeXML(out, units, indent + 3,
					dataTypes));
				out.write(ind + "</WellInterpretation>\n");
			}
		}
		// Non-interp sections are written only when their type is in the set; samples and analyst
		// headers are always written.
		if (dataTypes.contains(20))
		{
			this.getCasing().writeXML(out, indent, units);
		}
		if (dataTypes.contains(19))
		{
			// The core shift goes with cores, so a file with cores also carries the shift.
			this.getCores().writeXML(out, indent, units);
			this.getCoreShift().writeXML(out, indent, units);
		}
		if (dataTypes.contains(24))
		{
			this.getMarkers().writeXML(out, indent, units);
		}
		if (dataTypes.contains(25))
		{
			System.out.println("Calling writeXML...");
			this.getTVDlist(false).writeXML(out, indent, units);
		}
		if (dataTypes.contains(26))
		{
			this.getTWTlist().writeXML(out, indent, units);
		}
		if (dataTypes.contains(21))
		{
			// Intervals are written before qualifiers so that on reading the qualifiers find their
			// intervals already present.
			for (LithBase zone : this.getLithIntervals())
				if (!(zone instanceof LithQualifier))
					zone.writeXML(out, indent, units);
			for (LithBase zone : this.getLithIntervals())
				if (zone instanceof LithQualifier)
				{
					LithQualifier qual = (LithQualifier) zone;
					qual.writeXML(out, indent, units);
				}
		}
		if (dataTypes.contains(23))
		{
			for (Curve curve : this.getCurves().getCurves())
			{
				curve.writeXML(out, indent);
			}
		}
		return userIDList;
	}

	/**
	 * Constructor for sbugsML files - this creates a WsWell which is not a copy of any well in a database - it is loaded fully from the
	 * file, and it has no link. Analyst headers are added first.
	 *
	 * @param zip is the zipfile from which files referenced by the well can be opened
	 */
	WsWell(SBdb db, Element xml, Set<Integer> dataTypes, ZipFile zip,
		String fileName, int wellID)
		throws SQLException, SBException, ParseException,
		SBPermissionException
	{
		super(db, wellID);
		this.header.setWellName(xml.getAttributeValue("Name"));
		// The name comes from an attribute of the well element; the rest of the header from its
		// WellHeader child.
		this.header.parseXML(xml.getChild("WellHeader"));
		this.fileName = fileName;
		// getDescendants searches the whole subtree, so analyst headers nested anywhere under the
		// well are added.
		Iterator it = xml.getDescendants(new ElementFilter("AnalystHeader"));
		while (it.hasNext())
		{
			this.addAnalystHeader(new AnalystHeader(db, (Element) it.next()));
		}
		// load samples
		// clear loaded data monitors, data will be loaded
		this.resetDataMonitors();
		it = xml.getDescendants(new ElementFilter("Sample"));
		// Forces the sample list to exist before samples are parsed into it.
		this.getSamples();
		while (it.hasNext())
		{
			Sample.Builder builder = new Sample.Builder();
			// parseSample adds the sample to this well itself; the builder is not used after the
			// call.
			Sample.parseSample(db, this, this.getType(), (Element) it.next(), dataTypes, zip, builder);
		}
		it = xml.getDescendants(new ElementFilter("CoredInterval"));
		while (it.hasNext())
		{
			this.getCores().add(new CoredInterval(db, (Element) it.next()));
			// Every data type found in the file is added to the caller's set, which is then used
			// for the status update and is visible to the caller.
			dataTypes.add(19);
		}
		Element element = xml.getChild("CoreShift");
		if (element != null)
		{
			coreShift = new Coreshift(db, element);
		}
		it = xml.getDescendants(new ElementFilter("CasingPoint"));
		while (it.hasNext())
		{
			if (this.casing == null)
				this.getCasing();
			this.casing.add(new CasingPoint(db, (Element) it.next()));
			dataTypes.add(20);
		}
		it = xml.getDescendants(new ElementFilter("SeismicMarker"));
		while (it.hasNext())
		{
			if (this.markers == null)
				this.getMarkers();
			this.markers.add(new SeismicMarker(db, (Element) it.next()));
			dataTypes.add(24);
		}
		// load interps
		it = xml.getDescendants(new ElementFilter("WellInterpretation"));
		// Interps already known to the well are loaded first; an interp from the file with the
		// same ID replaces it.
		this.loadInterps();
		while (it.hasNext())
		{
			WellInterp wellInterp =
				new WellInterp(db, this, (Element) it.next(), dataTypes);
			System.out.println("Processing interp: " + wellInterp);
			// replace any existing interp with the same ID
			Iterator<WellInterp> wit = this.getInterpIterator();
			while (wit.hasNext())
			{
				WellInterp interp = wit.next();
				if (interp.interpID == wellInterp.interpID)
				{
					wit.remove();
					break;
				}
			}
			interps.add(wellInterp);
			// The range of each interp type in the set is computed right after the interp is
			// added, before the full status update below.
			for (int dType : dataTypes)
				if (SBdb.isInterpDataType(dType))
					wellInterp.refreshDataRange(wellID, dType, this.getMonitor(
						wellInterp.interpID, dType));
		}
		it = xml.getDescendants(new ElementFilter("LithologyInterval"));
		while (it.hasNext())
		{
			if (this.lithIntervals == null)
				this.getLithIntervals();
			this.insertLithInterval(new LithInterval(db, (Element) it.next()));
			dataTypes.add(21);
		}
		it = xml.getDescendants(new ElementFilter("LithologyQualifier"));
		while (it.hasNext())
		{
			if (this.lithIntervals == null)
				this.getLithIntervals();
			LithQualifier qual = new LithQualifier(db, (Element) it.next());
			this.insertLithInterval(qual);
			dataTypes.add(21);
		}
		// Only one TVD list is read. The inner loop reuses it, so once all TVDData elements are
		// read the outer loop also ends; TVDData is found anywhere in the well, not only inside
		// the survey.
		it = xml.getDescendants(new ElementFilter("DeviationSurvey"));
		while (it.hasNext())
		{
			this.TVD = new TVDList(db, false);
			it = xml.getDescendants(new ElementFilter("TVDData"));
			while (it.hasNext())
			{
				TVDepth tvd = new TVDepth((Element) it.next());
				TVD.add(tvd);
			}
			dataTypes.add(25);
		}
		// Same single-pass pattern for two-way times.
		it = xml.getDescendants(new ElementFilter("TWTList"));
		while (it.hasNext())
		{
			this.TWT = new TWTList(db);
			it = xml.getDescendants(new ElementFilter("TWTData"));
			while (it.hasNext())
			{
				TWTDepth twt = new TWTDepth((Element) it.next());
				TWT.add(twt);
			}
			dataTypes.add(26);
		}
		it = xml.getDescendants(new ElementFilter("WirelineLog"));
		while (it.hasNext())
		{
			this.getCurves().add(db, wellID,
				Curve.parseXML(db, (Element) it.next()));
			dataTypes.add(23);
		}
		// Status is updated only for the types actually present, so a file without casing leaves
		// no casing monitor.
		this.updateStatus(dataTypes);
	}

	/**
	 * parse item and value into field
	 */
	void parseXML(String chars, String element) throws ParseException
	{
		this.getHeader().parseXML(chars, element);
	}

	public Color
			getStatus()
	{
		return getHeader().getStatus();
	}

	public void updateHeaderStatus()
		throws SBException, SQLException
	{
		System.out.println("WsWell " + this.getWellName()
			+ " updating header status...");
		// Without a link the header is not stored.
		if (link != null)
			getHeader().updateStatus(db, link);
		else
			header.status = WellHeader.NOTSTORED;
	}

	public void setSectionType(char type) throws SBException,
			SQLException
	{
		if (this.getType() != type)
		{
			this.getHeader().setType(type);
			// Every sample is switched to the new type.
			for (Sample sample : this.getSamples())
			{
				System.out.println("Sample depth before switch: " + sample.getDepth());
				sample.setSectionType(type);
				System.out.println("Sample depth after switch: " + sample.getDepth());
			}
			for (Sample sample : this.getSamples())
				System.out.println("Sample depth after sort: " + sample.getDepth());
		}
	}

	public void setLink(Well linkWell) throws SQLException,
		SBException
	{
		// Setting the same link again does nothing; a new link clears all monitors and recomputes
		// every status.
		if (linkWell != link)
		{
			this.link = linkWell;
			resetDataMonitors();
			this.updateStatus();
		}
	}

	/**
	 * looks for a well that matches on well_name and, if requested, well_code - well name match is case insensitive. If exactly one well
	 * matches, a link is made to that well; if none or several match, no link is made.
	 */
	public void match(SBdb db, boolean useCode)
		throws SQLException, SBException
	{
		try (Statement stmt = db.getDatabase().createStatement())
		{
			String sql = "SELECT well_id FROM " + db.DBTableName("wells") + " w, "
				+ db.DBTableName("well_ident") + " v WHERE ";

			// The join with well_ident limits matches to wells that have an entry there.
			sql += " w.well_code = v.well_code";

			// With an empty name and no code the query matches every identified well, which then
			// only links if there is exactly one.
			if (!this.getWellName().isEmpty())
				sql += " AND " + "ucase(w.well_name)="
					+ SB.DBString(this.getWellName().toUpperCase());
			if (useCode && (this.getWellCode().length() > 0))
				sql += " AND " + "w.well_code=" + SB.DBString(this.getWellCode());
			ResultSet rs = stmt.executeQuery(db.modQuery(sql));
			Well linkCandidate = null;
			// Two or more rows mean the match is ambiguous and no link is made.
			while (rs.next())
			{
				// multiple wells matched - give up
				if (linkCandidate != null)
				{
					linkCandidate = null;
					break;
				}
				linkCandidate = db.getWell(rs.getInt("well_id"));
			}
			// we found one - only link that can possibly be right
			if (linkCandidate != null)
				this.setLink(linkCandidate);
			rs.close();
		}
	}

	/**
	 * removes link, without touching the link's data or the data in this well.
	 */
	public void unMatch()
	{
		// Monitors keep the statuses computed against the old link until they are reset.
		link = null;
	}

	/**
	 * unloads a data type from the workspace and removes its data monitor. It does not delete data from its link.
	 *
	 * @throws SBException
	 */
	public void unloadData(int dType, int interpID)
		throws SBException, SQLException
	{
		// interp data type
		if (SBdb.isInterpDataType(dType))
		{
			// An interp that is not loaded has nothing to unload; interp monitors are not removed
			// here.
			if (hasInterpLoaded(interpID))
			{
				WellInterp interp = getInterp(interpID);
				interp.unloadData(dType);
			}
			return;
		}
		else
		// non-Interp data
		if (!this.getMonitor(interpID, dType).isHasData())
			return;
		else
			switch (dType)
			{
				case 1:
					unloadSamples();
					// Samples still holding analyses, lithology or interp references stay; their
					// monitor is kept while any sample remains.
					if (this.getSamples().isEmpty() == false)
						return; // some samples remain - keep the monitor
					break;
				case 2:
					unloadOccs('M');
					break;
				case 4:
					unloadOccs('N');
					break;
				case 6:
					unloadOccs('P');
					break;
				case 8:
					unloadOccs('A');
					break;
				case 21:
					unloadLithology();
					break;
				case 20:
					casing.clear();
					break;
				case 26:
					unloadTWTs();
					break;
				case 25:
					unloadTVDs();
					break;
				case 22:
					unloadSampleLithology();
					break;
				case 24:
					markers.clear();
					break;
				case 19:
					this.getCores().clear();
					break;
				case 23:
					// Curves are not unloaded, but the monitor is still removed.
					break;
				default:
					throw new SBException(
						"No status for data type: " + dType);
			}
		removeMonitor(interpID, dType);
	}

	/**
	 * deletes data in linked Well for the set of data types provided
	 *
	 * @throws SBException
	 */
	public void deleteLinkData(Set<Integer> dataTypes)
		throws SQLException, SBException
	{
		// Requires a linked well; called with no link it fails on the first data type.
		for (int i : dataTypes)
			if (SBdb.isInterpDataType(i))
			{
				// delete the link's interp data on this one -
				// may have multiple interps
				Iterator<WellInterp> it = getInterpIterator();
				while (it.hasNext())
				{
					WellInterp interp = it.next();
					// getAddInterp may create the linked interp; a null result is treated as an
					// unlinked interp.
					WellInterp linkInterp =
						link.getAddInterp(interp.getHeader());
					if (linkInterp == null)
						throw new SBException(
							"Attempt to delete linked data for interp: "
								+ interp
								+ " - not linked");
					linkInterp.deleteLinkData(i, link.getWellID());
				}
			}
			else
				switch (i)
				{
					case 1:
					// Samples and sample lithology are not deleted from the linked well.
					case 22:
						break;
					case 2:
					case 4:
					case 6:
					case 8:
					{
						Sample s = null;
						Smpdtl d = null;
						// Deletes every analysis of the discipline in the linked well, not only
						// those present in the workspace.
						for (Smpdtl dtl : link.getAnalyses(SBdb.dt2discID(i),
							null, 0))
						{
							d = dtl;
							s = dtl.getSample();
							s.deleteDtl(link.getWellID(), dtl.getAnalyID(), dtl);
						}
						// Observers are told once, with the last analysis deleted, rather than
						// once per analysis.
						if ((s != null) && (d != null))
							s.notifyObservers(d);
					}
					break;
					case 21:
						link.deleteLithIntervals();
						break;
					case 20:
						if (link.casing != null)
						{
							link.casing.deleteAll(link.getWellID());
							link.casing = null;
						}
						break;
					case 19:
						// Cores are deleted in the database even when the linked core list was
						// never loaded.
						Cores.deleteAll(link.db, link.getWellID());
						link.cores = null;
						break;
					case 24:
						if (link.markers != null)
						{
							link.markers.deleteAll(link.getWellID());
							link.markers = null;
						}
						break;
					case 25:
						if (link.TVD != null)
						{
							link.TVD.deleteAll(link.getWellID());
							link.TVD = null;
						}
						break;
					default:
						System.out.println("Unrecognised data type in WsWell.deleteLinkData(): "+SBdb.dTypeNames[i]);
				}
		// All deletions are committed together at the end; an exception before this leaves them
		// uncommitted.
		link.db.commit();
	}

	/**
	 * stores the data of the given data types to the linked well. Samples not in the linked well are added, part-stored samples and
	 * analyses are updated; analyst headers missing in the linked well are added.
	 *
	 * @throws SQLException
	 * @throws SBException
	 * @throws SBPermissionException
	 */
	public void store(Set<Integer> dataTypes)
		throws SBException, SQLException, IOException, SBPermissionException
	{
		if (link == null)
			throw new SBException("Attempt to store well with no linked well");
		// name or type update - often header and nothing else
		if (this.getHeader().getStatus() == WellHeader.PARTSTORED)
			link.updateHeader(getHeader());
		boolean storeAges = false; 
		// sample ages need a linked interp
		if (dataTypes.contains(29))
		{
			if (this.getInterp(0).getHeader().getLink() == null)
				throw new SBException("Can't store sample ages - Version not linked - see Match | Versions");
			storeAges = true;
		}

		try (Statement stmt = link.db.getDatabase().createStatement())
		{
			MatchData<Sample> matchSamples = new MatchData<>();
			// Each row pairs a workspace sample with its database sample; either side can be
			// missing.
			matchSamples.init(getSamples(), link.getSamples());
			// add/update sample_lithology
			boolean storeLiths = (dataTypes.contains(22));
			SampleLithology notifier = null;
			// may be add or update of samples in this loop
			for (int row = 0; row < matchSamples.size(); row++)
			{
				MatchData.MatchPair pair = matchSamples.get(row);
				Sample ws = (Sample) pair.getWs();
				Sample dbSample = (Sample) pair.getDb();
				if (ws != null)
				{
					// if it is not in db - add it, otherwise update
					if (dbSample == null)
					{
						// checkSample first looks for an existing equal sample, so a sample is
						// only added when none is found.
						dbSample = link.checkSample(Sample.copyToDatabase(link.db, ws));
						if (dbSample == null)
							dbSample = link.addSample(Sample.copyToDatabase(link.db, ws), 0, stmt);
						// complete assignment of new sample to workspace and matching records
						ws.link = dbSample;
						ws.status = Sample.STORED;
					}
					else
						// only partstored will need saving
						if (ws.getStatus() == Sample.PARTSTORED)
							dbSample.update(link, ws);
					if (storeLiths && (ws.getLithology() != null))
					{
						dbSample.updateLithology(ws.getLithology().lithology, link.getWellID());
						// Only the last sample's lithology is kept for the notification below.
						notifier = dbSample.getLithology();
					}
					if (storeAges && (ws.getAge(0) != null))
					{
						SampleAge a = ws.getSampleAge(0);
						dbSample.setAge(getInterp(0).getHeader().getLink().getInterpID(), 
								a.age, a.ageBelow, a.ageErrorPlus, a.ageErrorMinus, a.ratio, link.getID());
					}
				}
			}
			if (storeLiths)
			{
				link.setDataChanged();
				link.notifyObservers(notifier);
			}
			// now store the analyses of each requested discipline
			MatchData<Smpdtl> matchSmpdtls = new MatchData<>();
			// The discipline array gives the order of disciplines; each is stored only if its data
			// type was requested.
			for (int i = 0; i < SBdb.discArr.length; i++)
			{
				char discID = SBdb.discArr[i];
				int dType = SBdb.did2dtype(discID);
				if (dataTypes.contains(dType))
					{
						matchSmpdtls.init(getAnalyses(discID, null, 0), link.getAnalyses(discID, null, 0));
						for (int row = 0; row < matchSmpdtls.size(); row++)
						{
							MatchData.MatchPair pair = matchSmpdtls.get(row);
							Smpdtl ws = (Smpdtl) pair.getWs();
							if (ws != null)
							{
								Smpdtl dbSmpdtl = (Smpdtl) pair.getDb();
								// see if the analyst header exists in the database
								AnalystHeader hdr = link.getAnalystHeader(ws.getAnalyst(), ws.getDiscID(), ws.getAnalyNo(), false);
								if (dbSmpdtl == null)
								{
									Sample wsSample = ws.getSample();
									// add the sample to the database if not linked yet
									Sample dbSample = wsSample.getLink();
									// An analysis whose sample was never stored brings the sample
									// with it.
									if (dbSample == null)
									{
										dbSample = link.addSample(Sample.copyToDatabase(link.db, wsSample), 0, stmt);
										wsSample.status = Sample.STORED;
										wsSample.link = dbSample;
									}
									// no analyst header in the database - add one, with the
									// matched schemes of the workspace header if there is one
									if (hdr == null)
									{
										AnalystHeader wsHdr =
											this.getAnalystHeader(ws.getAnalyst(), ws.getDiscID(), ws.getAnalyNo(), false);
										// Without a workspace header, a default database header is
										// created by passing true.
										if (wsHdr == null)
											hdr = link.getAnalystHeader(ws.getAnalyst(), ws.getDiscID(), ws.getAnalyNo(), true);
										else
										{
											int envSchID = -1, abnSchID = -1;
											if (wsHdr.getEnvSchID() > 0)
											{
												EnvScheme envScheme = db.getEnvScheme(wsHdr.getEnvSchID());
												if (envScheme == null)
													throw new SBException("Error in well: " + this.getWellName()
															+
															". Palaeoeonvironment scheme from analyst header not found in workspace: "
															+ wsHdr.getEnvSchID());
												// Schemes must already be matched to database
												// schemes; their database IDs are what the new
												// header stores.
												if (envScheme.getLink() == null)
													throw new SBException("Cannot store well: " + this.getWellName()
															+
															". Palaeoenvironment scheme not matched: " + envScheme.toString());
												envSchID = envScheme.getLink().getID();
											}
											if (wsHdr.getAbnSchID() > 0)
											{
												AbnScheme abnScheme = db.getAbnScheme(wsHdr.getAbnSchID(), false);
												if (abnScheme == null)
													throw new SBException("Error in well: " + this.getWellName()
															+
															". Abundance scheme from analyst header not found in workspace: "
															+ wsHdr.getAbnSchID());
												if (abnScheme.getLink() == null)
													throw new SBException("Cannot store well: " + this.getWellName()
															+
															". Abundance scheme not matched: " + abnScheme.toString());
												abnSchID = abnScheme.getLink().getID();
											}
											hdr = link.addAnalystHeader(ws.getAnalyst(), ws.getDiscID(), ws.getAnalyNo(),
												wsHdr.getDepthFrom(), wsHdr.getDepthTo(), wsHdr.getDateFrom(), wsHdr.getDateTo(), wsHdr
														.getComments(), envSchID, abnSchID, Color.BLACK);
										}
									}
									// check status of analyst header
									else
									{
										AnalystHeader wsHdr =
											this.getAnalystHeader(ws.getAnalyst(), ws.getDiscID(), ws.getAnalyNo(), false);
										// A conflicting analyst header stops the whole store
										// before this analysis is written.
										if (wsHdr.getStatus() == SbugsStatus.CONFLICT)
											throw new SBException("Cannot save analyses due to conflict in analyst headers");
										// A database header without an abundance scheme is given
										// the matched database scheme's ID.
										if ((wsHdr.getAbnSchID() > 0) && (hdr.getAbnSchID() == 0))
											hdr.setAbnScheme(
													link.getWellID(),
													db.getAbnScheme(wsHdr.getAbnSchID(), false).getLink().getID());
									}
									dbSmpdtl =
										new Smpdtl(stmt, link.getDataModel(), db, ws, link.getWellID(),
												dbSample.getSampID(), hdr);
									link.addSmpdtl(dbSample, dbSmpdtl);
								}
								else
									if (ws.getStatus() == Smpdtl.PARTSTORED)
										dbSmpdtl.update(link.getWellID(), ws);
								// Stored and unchanged analyses are also marked stored.
								ws.status = Smpdtl.STORED;
							}
						}
					}
			}
			link.notifyObservers(Sample.class);
		}
		// store the interpretation data of each linked interp
		Iterator<WellInterp> it = this.getInterpIterator();
		while (it.hasNext())
		{
			WellInterp wellInterp = it.next();
			// Unlinked interps are skipped with a message, not an error.
			if (wellInterp.getHeader().getLink() == null)
			{
				System.out.println("Can't store wellInterp - not linked. (or no interpreted data)");
				continue;
			}
			WellInterp linkedInterp =
				link.getAddInterp(wellInterp.getHeader().getLink());
			linkedInterp.store(wellInterp, link.getWellID(), dataTypes,
				getDataModel());
			linkedInterp.notifyObservers(linkedInterp);
		}
		for (int dType : dataTypes)
		{
			switch (dType)
			{
				case 20:
					if (this.casing != null)
					{
						link.storeCasing(db, casing);
					}
					break;
				// samples, analyses and sample lithologies are stored above
				case 1:
				case 2:
				case 4:
				case 6:
				case 8:
				case 22:
					break;
				case 19:
					// store cores and core shift
					if (getCores() != null)
					{
						link.storeCores(db, getCores());
					}
					if (coreShift != null)
					{
						link.storeCoreshift(db, coreShift);
					}
					break;
				case 24:
					if (this.markers != null)
					{
						link.storeMarkers(db, markers);
					}
					break;
				case 26:
					if (this.TWT != null)
					{
						link.storeTWT(db, TWT);
					}
					break;
				case 25:
					if (this.TVD != null)
					{
						link.storeTVD(db, TVD);
					}
					break;
				case 21:
					if (lithIntervals != null)
						try
						{
							link.storeLithology(db, lithIntervals);
						}
						catch(InvalidFieldException e)
						{
							throw new SBException(e.getMessage());
						}
					break;
				case 23:
					// Curves are matched by sort entry only; existing curves are never updated.
					for (Curve curve : this.curves.getCurves())
					{
						// if its sort entry exists in db, its ok, otherwise add it
						boolean exists = false;
						for (Curve stored : link.getCurves().getCurves())
						{
							if (stored.getSortEntry().equals(curve.getSortEntry()))
							{
								exists = true;
								break;
							}
						}
						if (!exists)
						{
							Curve dbCopy = new Curve(link.db, curve);
							link.addCurve(dbCopy);
						}
					}
					break;
				default:
					if (!SBdb.isInterpDataType(dType))
					{
						System.out.println("WsWell: Cannot store data type: " + dType);
					}
			}
		}
		// Every status is recomputed against the linked well after storing.
		this.resetDataMonitors();
		this.updateStatus();
		link.notifyObservers();
	}

	public void storeLithology() throws SQLException, SBException, InvalidFieldException
	{
		if (lithIntervals != null)
			link.storeLithology(db, lithIntervals);
	}

	void unloadIGD(int igdType)
	{
		Iterator<WellInterp> it = getInterpIterator();
		while (it.hasNext())
		{
			WellInterp in = it.next();
			List vect = in.getIGDList(igdType, 0);
			vect.clear();
		}
	}

	/**
	 * removes from the workspace the samples that have no analyses, no lithology and are not referenced by any interp
	 */
	private void unloadSamples() throws SQLException, SBException
	{
		List<Sample> toKill = new LinkedList<>();
		outer: 
		for (Sample sample : getSamples())
			if (sample.getAnalyses().isEmpty()
				&& ((sample.getLithology() == null) || sample.getLithology().lithology.isEmpty()))
			{
				Iterator<WellInterp> it = getInterpIterator();
				while (it.hasNext())
				{
					WellInterp interp = it.next();
					if (interp.hasSampleIGD(sample) > 0)
						continue outer;
				}
				toKill.add(sample);
			}
		try
		{
			this.deleteSamples(toKill);
		}
		catch (SBPermissionException pe)
		{
			// should not happen in a workspace
			throw new SBException( "Unexpected permission exception in workspace", pe);
		}
	}

	void unloadTVDs()
	{
		TVD.clear();
	}

	void unloadTWTs()
	{
		TWT.clear();
	}

	void unloadLithology()
	{
		lithIntervals.clear();
	}

	@Override
	public void loadSamples()
	{
		// workspace samples are not loaded from the database
		if (link != null)
		{
		}
	}

	void unloadOccs(char discID) throws SQLException, SBException
	{
		for (Sample sample : this.getSamples())
		{
			Iterator it = sample.analyses.iterator();
			while (it.hasNext())
			{
				Smpdtl smpdtl = (Smpdtl) it.next();
				if (smpdtl.getDiscID() == discID)
				{
					it.remove();
				}
			}
		}
	}

	void unloadSampleLithology() throws SQLException, SBException
	{
		for (Sample sample : this.getSamples())
			sample.deleteLithology(0);
	}

	/**
	 * updates the status of all interpretation data types of the interp against its linked interp. If the linked well does not have the
	 * linked interp, it is added to it.
	 *
	 * @throws SBException
	 */
	public void updateInterpStatus(WellInterp interp, char units)
		throws SBException, SQLException
	{
		InterpHdr linkInterpHdr = interp.getHeader().getLink();
		if (link == null)
			linkInterpHdr = null;
		if (linkInterpHdr != null)
		{
			try
			{ // load the linked interp in the linked well
				WellInterp linkInterp = link.getInterp(linkInterpHdr.getInterpID());
				linkInterp.load(link);
			}
			catch (Exception ex)
			{
				System.out.println("link well " + link + " did not have interp "
					+ linkInterpHdr + "; updating interp status for internal consistency");
				link.getAddInterp(linkInterpHdr);
			}
		}
		this.updateAllZonesStatus(interp, linkInterpHdr, units, true);
		this.updateAllBCMStatus(interp, linkInterpHdr, units, true);
		this.updateEnvStatus(interp, linkInterpHdr, units, true);
		this.updateSQPickStatus(interp, linkInterpHdr, units, true);
		this.updateEventsStatus(interp, linkInterpHdr, units, true);
		this.updateIntcomStatus(interp, linkInterpHdr, units, true);
		this.updateLOCStatus(interp, linkInterpHdr, units, true);
		this.updateFaultStatus(interp, linkInterpHdr, units, true);
	}

	public void updateInterpTypeStatus(WellInterp interp, int dType,
		char units)
		throws SBException, SQLException
	{
		InterpHdr linkInterpHdr = interp.getHeader().getLink();
		if (link == null)
			linkInterpHdr = null;
		if (linkInterpHdr != null)
		{
			try
			{ // load the linked interp in the linked well
				link.getInterp(linkInterpHdr.getInterpID()).load(link);
			}
			catch (Exception ex)
			{
				linkInterpHdr = null;
			}
		}
		switch (dType)
		{
			case 10:
			case 11:
			case 12:
				this.updateAllZonesStatus(interp, linkInterpHdr, units, true);
				break;
			case 3:
			case 5:
			case 7:
			case 9:
				this.updateAllBCMStatus(interp, linkInterpHdr, units, true);
				break;
			case 17:
				this.updateLOCStatus(interp, linkInterpHdr, units, true);
				break;
			case 15:
				this.updateEnvStatus(interp, linkInterpHdr, units, true);
				break;
			case 14:
				this.updateSQPickStatus(interp, linkInterpHdr, units, true);
				break;
			case 18:
				this.updateIntcomStatus(interp, linkInterpHdr, units, true);
				break;
			case 16:
				this.updateEventsStatus(interp, linkInterpHdr, units, true);
				break;
			case 27:
				this.updateFaultStatus(interp, linkInterpHdr, units, true);
				break;
			case 29:
				this.updateSampleAgeStatus(interp, linkInterpHdr, units, true);
				break;	
			default:
				throw new SBException("Unknown data type in updateInterpType: "
					+ dType);
		}
	}

	/**
	 * the monitor can be set to unknown before updating, so that the status and range are reloaded
	 */
	public void updateLOCStatus(WellInterp interp, InterpHdr linkInterpHdr,
		char units, boolean reloadRange)
		throws SBException, SQLException
	{
		if (interp.getLOC() == null)
			return;
		System.out.println("WsWell " + this.getWellName()
			+ " updating LOC status...");
		DTMonitor monitor = getMonitor(interp.interpID, 17);
		if ((monitor != null) && reloadRange)
		{
			monitor.setStatus(DTMonitor.UNKNOWN);
			if (monitor.getLink() != null)
				monitor.getLink().setStatus(DTMonitor.UNKNOWN);
		}
		this.getInterpDataRange(interp, link != null ? link.getWellID() : 0,
			17, units);
		if ((interp.getLOC() != null) && (monitor != null))
		{
			monitor.setStatus(UNKNOWN);
			if ((linkInterpHdr != null)
				&& (link.getInterp(linkInterpHdr.getInterpID()).getLOC() != null))
				interp.getLOC().updateStatus(
					link.getAddInterp(linkInterpHdr).getLOC());
			else
				interp.getLOC().status = LOC.NOTSTORED;
			monitor.setStatus(MergeStatus.merge(monitor.getStatus(), interp
				.getLOC().getStatus()));
		}
	}

	public void updateAllZonesStatus(WellInterp interp,
		InterpHdr linkInterpHdr, char units, boolean reloadRange)
		throws SBException, SQLException
	{
		for (Integer igdType : interp.getZoneTypes())
			updateZoneStatus(interp, linkInterpHdr, igdType.intValue(), units,
				reloadRange);
	}

	public void updateZoneStatus(WellInterp interp, InterpHdr linkInterpHdr,
		int igdType, char units, boolean reloadRange)
		throws SBException, SQLException
	{
		DTMonitor monitor =
			getMonitor(interp.interpID, IGDInterval.igdType2dType(igdType));
		if (interp.getIGDList(igdType).isEmpty())
		{
			monitor.setStatus(UNKNOWN);
			monitor.setHasData(false);
			return;
		}
		System.out.println("WsWell " + this.getWellName() + " updating "
			+ SBdb.dTypeNames[IGDInterval.igdType2dType(igdType)] + " status...");
		if ((monitor != null) && reloadRange)
		{
			monitor.setStatus(DTMonitor.UNKNOWN);
			if (monitor.getLink() != null)
				monitor.getLink().setStatus(DTMonitor.UNKNOWN);
		}
		this.getInterpDataRange(interp, link != null ? link.getWellID() : 0,
			IGDInterval.igdType2dType(igdType), units);
		if (!interp.getIGDList(igdType).isEmpty())
		{
			monitor.setStatus(UNKNOWN);
			for (IGDIntervalZone zone : interp.getIGDList(igdType))
			{
				zone.updateStatus(interp.getIGDList(igdType));
				if ((link != null) && (linkInterpHdr != null) && (zone.status != CONFLICT))
					zone.updateStatus(link.getAddInterp(linkInterpHdr).getIGDList(igdType, 0));
				monitor.setStatus(MergeStatus.merge(monitor.getStatus(),
					zone.getStatus()));
			}
		}
	}

	public void updateAllBCMStatus(WellInterp interp,
		InterpHdr linkInterpHdr, char units, boolean reloadRange)
		throws SBException, SQLException
	{
		for (int i = 0; i < 4; i++)
		{
			char discID = SBdb.discArr[i];
			updateBCMStatus(interp, linkInterpHdr, discID, units, true);
		}
	}

	public void updateBCMStatus(WellInterp interp,
		InterpHdr linkInterpHdr, char discID, char units, boolean reloadRange)
		throws SBException, SQLException
	{
		DTMonitor monitor =
			getMonitor(interp.interpID, SBdb.did2comType(discID));
		if (interp.getComments(discID).isEmpty())
		{
			monitor.setStatus(UNKNOWN);
			monitor.setHasData(false);
			return;
		}
		System.out.println("WsWell " + this.getWellName() + " updating "
			+ SBdb.getDiscAdj(discID)
			+ " comments...");
		if ((monitor != null) && reloadRange)
		{
			monitor.setStatus(DTMonitor.UNKNOWN);
			if (monitor.getLink() != null)
				monitor.getLink().setStatus(DTMonitor.UNKNOWN);
		}
		this.getInterpDataRange(interp, link != null ? link.getWellID() : 0,
			SBdb.did2comType(discID), units);
		if (!interp.getComments().isEmpty())
		{
			monitor.setStatus(UNKNOWN);
			for (Biocom comment : interp.getComments())
				if (comment.getDiscID() == discID)
				{
					comment.updateStatus(interp.getComments());
					if ((linkInterpHdr != null) && (comment.status != CONFLICT))
						comment.updateStatus(link.getAddInterp(linkInterpHdr).getComments());
					monitor.setStatus(MergeStatus.merge(monitor.getStatus(),
						comment.getStatus()));
				}
		}
	}

	/**
	 * updates the status of the palaeoenvironment intervals of the interp
	 */
	public void updateEnvStatus(WellInterp interp, InterpHdr linkInterpHdr,
		char units, boolean reloadRange)
		throws SBException, SQLException
	{
		DTMonitor monitor =
			getMonitor(interp.interpID, 15);
		if ((interp.getEnvs() == null) || (interp.getEnvs().isEmpty()))
		{
			monitor.setStatus(UNKNOWN);
			monitor.setHasData(false);
			return;
		}
		System.out.println("WsWell " + this.getWellName()
			+ " updating Envs status...");
		if ((monitor != null) && reloadRange)
		{
			monitor.setStatus(DTMonitor.UNKNOWN);
			if (monitor.getLink() != null)
				monitor.getLink().setStatus(DTMonitor.UNKNOWN);
		}
		this.getInterpDataRange(interp, link != null ? link.getWellID() : 0,
			15, units);
		if (!interp.getEnvs().isEmpty())
		{
			monitor.setStatus(UNKNOWN);
			for (IGDIntervalEnv env : interp.getEnvs())
			{
				env.updateStatus(interp.getEnvs());
				if ((linkInterpHdr != null) && (env.status != CONFLICT))
					env.updateStatus(link.getAddInterp(linkInterpHdr).getEnvs());
				monitor.setStatus(MergeStatus.merge(monitor.getStatus(),
					env.status));
			}
		}
	}

	public void updateSQPickStatus(WellInterp interp, InterpHdr linkInterpHdr,
		char units, boolean reloadRange)
		throws SBException, SQLException
	{
		DTMonitor monitor =
			getMonitor(interp.interpID, 14);
		if (interp.getSQPicks().isEmpty())
		{
			monitor.setStatus(UNKNOWN);
			monitor.setHasData(false);
			return;
		}
		System.out.println("WsWell " + this.getWellName()
			+ " updating SQPick status...");
		if ((monitor != null) && reloadRange)
		{
			monitor.setStatus(DTMonitor.UNKNOWN);
			if (monitor.getLink() != null)
				monitor.getLink().setStatus(DTMonitor.UNKNOWN);
		}
		this.getInterpDataRange(interp, link != null ? link.getWellID() : 0,
			14, units);
		if (interp.getSQPicks() != null)
		{
			monitor.setStatus(UNKNOWN);
			for (SQPick pick : interp.getSQPicks())
			{
				pick.updateStatus(interp.getSQPicks());
				if ((linkInterpHdr != null) && (pick.status != CONFLICT))
					pick.updateStatus(link.getAddInterp(linkInterpHdr).getSQPicks());
				monitor.setStatus(MergeStatus.merge(monitor.getStatus(),
					pick.getStatus()));
			}
		}
	}

	public void updateFaultStatus(WellInterp interp, InterpHdr linkInterpHdr,
		char units, boolean reloadRange)
		throws SBException, SQLException
	{
		DTMonitor monitor =
			getMonitor(interp.interpID, 27);
		if (interp.getFaults().isEmpty())
		{
			monitor.setStatus(UNKNOWN);
			monitor.setHasData(false);
			return;
		}
		System.out.println("WsWell " + this.getWellName()
			+ " updating disconformities status...");
		if (reloadRange)
		{
			monitor.setStatus(DTMonitor.UNKNOWN);
			if (monitor.getLink() != null)
				monitor.getLink().setStatus(DTMonitor.UNKNOWN);
		}
		this.getInterpDataRange(interp, link != null ? link.getWellID() : 0,
			27, units);
		if (interp.getFaults() != null)
		{
			monitor.setStatus(UNKNOWN);
			for (Fault fault : interp.getFaults())
			{
				fault.updateStatus(interp.getFaults());
				if ((linkInterpHdr != null) && (fault.getStatus() != CONFLICT))
					fault.updateStatus(link.getAddInterp(linkInterpHdr).getFaults());
				monitor.setStatus(MergeStatus.merge(monitor.getStatus(),
					fault.getStatus()));
			}
		}
	}

	/**
	 * updates the data range of the sample ages of the interp
	 */
	public void updateSampleAgeStatus(WellInterp interp, InterpHdr linkInterpHdr,
		char units, boolean reloadRange)
		throws SBException, SQLException
	{
		DTMonitor monitor =
			getMonitor(interp.interpID, 29);
		boolean hasSampleAges = false;
		for (Sample sample : this.getSamples())
			if (sample.hasAgeData(interp))
			{
				hasSampleAges = true;
				break;
			}
		if (hasSampleAges == false)
		{
			monitor.setStatus(UNKNOWN);
			monitor.setHasData(false);
			return;
		}
		System.out.println("WsWell " + this.getWellName()
			+ " updating sample ages status...");
		if (reloadRange)
		{
			monitor.setStatus(DTMonitor.UNKNOWN);
			if (monitor.getLink() != null)
				monitor.getLink().setStatus(DTMonitor.UNKNOWN);
		}
		this.getInterpDataRange(interp, link != null ? link.getWellID() : 0,
			29, units);
	}

	public void updateEventsStatus(WellInterp interp, InterpHdr linkInterpHdr,
		char units, boolean reloadRange)
		throws SBException, SQLException
	{
		DTMonitor monitor =
			getMonitor(interp.interpID, 16);
		if (interp.getEvents().isEmpty())
		{
			monitor.setStatus(UNKNOWN);
			monitor.setHasData(false);
			return;
		}
		System.out.println("WsWell " + this.getWellName()
			+ " updating Events status...");
		if ((monitor != null) && reloadRange)
		{
			monitor.setStatus(DTMonitor.UNKNOWN);
			if (monitor.getLink() != null)
				monitor.getLink().setStatus(DTMonitor.UNKNOWN);
		}
		this.getInterpDataRange(interp, link != null ? link.getWellID() : 0,
			16, units);
		if (interp.getEvents().size() > 0)
		{
			monitor.setStatus(UNKNOWN);
			for (WellEvent event : interp.getEvents())
			{
				event.updateStatus(interp.getEvents());
				if ((linkInterpHdr != null) && (event.status != CONFLICT))
					event.updateStatus(link.getAddInterp(linkInterpHdr).getEvents());
				monitor.setStatus(MergeStatus.merge(monitor.getStatus(),
					event.getStatus()));
			}
		}
	}

	public void updateIntcomStatus(WellInterp interp,
		InterpHdr linkInterpHdr, char units, boolean reloadRange)
		throws SBException, SQLException
	{
		DTMonitor monitor =
			getMonitor(interp.interpID, 18);
		if (interp.getAllIntcoms().isEmpty())
		{
			monitor.setStatus(UNKNOWN);
			monitor.setHasData(false);
			return;
		}
		System.out.println("WsWell " + this.getWellName()
			+ " updating intcom status...");
		if ((monitor != null) && reloadRange)
		{
			monitor.setStatus(DTMonitor.UNKNOWN);
			if (monitor.getLink() != null)
				monitor.getLink().setStatus(DTMonitor.UNKNOWN);
		}
		this.getInterpDataRange(interp, link != null ? link.getWellID() : 0,
			18, units);
		monitor.setStatus(UNKNOWN);
		for (Intcom intcom : interp.getAllIntcoms())
		{
			intcom.updateStatus(interp.getIntcoms(intcom.getIGDType()));
			if ((linkInterpHdr != null) && (intcom.getStatus() != CONFLICT))
				intcom.updateStatus(link.getAddInterp(linkInterpHdr).getIntcoms(intcom.getIGDType()));
			monitor.setStatus(MergeStatus.merge(monitor.getStatus(), intcom
				.getStatus()));
		}
	}

	/**
	 * fills the workspace well with copies of the linked well's data for the given data types, then resets the monitors and updates
	 * the status.
	 *
	 * @param dataTypes
	 * @throws SBException
	 */
	public void fillData(Set<Integer> dataTypes)
		throws SQLException, SBException
	{
		// Without a linked well there is nothing to copy from.
		if (link == null)
			return;
		// fill user and creator
		if (link.getHeader().getCreator() > 0)
			db.fillUser(link.getDataModel(), link.getHeader().getCreator());
		if (link.getHeader().getModifier() > 0)
			db.fillUser(link.getDataModel(), link.getHeader().getModifier());
		if (dataTypes.contains(4)
			|| dataTypes.contains(2)
			|| dataTypes.contains(6)
			|| dataTypes.contains(8))
		{
			link.loadAnalystHeaders();
			this.getAnalystHeaders(); // in case it already had some
			Iterator itHdr = link.getAnalystHeaderIterator();
			while (itHdr.hasNext())
			{
				AnalystHeader analyHdr = (AnalystHeader) itHdr.next();
				// Only headers of requested disciplines that have data in the linked well are
				// copied.
				if (((dataTypes.contains(2)) && (analyHdr
						.getDiscipline() == Discipline.MICRO))
					||
						((dataTypes.contains(4)) && (analyHdr
									.getDiscipline() == Discipline.NANNO))
						||
						((dataTypes.contains(6)) && (analyHdr
									.getDiscipline() == Discipline.PALY))
						||
						((dataTypes.contains(8)) && (analyHdr
									.getDiscipline() == Discipline.MACRO)))
					if (analyHdr.hasData(link.getWellID()))
					{
						AnalystHeader wsAnalyHdr =
							AnalystHeader.copyToWorkspace(db, analyHdr);
						this.addAnalystHeader(wsAnalyHdr);
					}
			}
		}
		Sample wsSample;
		// samples or analyses
		Iterator<Sample> it = link.getSamples().iterator();
		if (dataTypes.contains(1))
			while (it.hasNext())
			{
				Sample dbSample = it.next();
				// Samples are matched by sample ID, so existing workspace samples are not
				// replaced.
				if (!this.hasSample(dbSample))
					addSampleCopy(null, dbSample);
			}
		if (dataTypes.contains(2)
			|| dataTypes.contains(4)
			|| dataTypes.contains(6)
			|| dataTypes.contains(8))
		{
			link.loadAnalyses();
			it = link.getSamples().iterator();
			// Checked only when assertions are enabled.
			assert (link != null) && (link.getDataModel() != null)
				&& (link.getDataModel().getDatabase() != null);
			Statement dbStmt =
				link.getDataModel().getDatabase().createStatement();
			while (it.hasNext())
			{
				Sample dbSample = it.next();
				if (!dbSample.getAnalyses().isEmpty())
					for (Smpdtl smpdtl : dbSample.getAnalyses())
						if (((dataTypes.contains(2)) && (smpdtl
							.getDiscID() == 'M'))
							||
								((dataTypes.contains(4)) && (smpdtl
											.getDiscID() == 'N'))
								||
								((dataTypes.contains(6)) && (smpdtl
											.getDiscID() == 'P'))
								||
								((dataTypes.contains(8)) && (smpdtl
											.getDiscID() == 'A')))
							{
								// fill in the samples in dbwell loaded
								if (!this.hasSample(dbSample))
									wsSample = addSampleCopy(null, dbSample);
								else
									wsSample = this.getSample(dbSample.getSampID());
								try
								{
									AnalystHeader wsHeader =
										this.getAnalystHeader(smpdtl.getAnalyID(), false);
									Smpdtl existing;
									// replace an existing analysis of the same analyst
									if ((existing =
											wsSample.getSmpdtl(smpdtl.getDiscID(), wsHeader
													.getAnalyst(), wsHeader
												.getAnalyNumber())) != null)
										wsSample.deleteDtl(0, 0, existing);
									Smpdtl wsSmpdtl =
										new Smpdtl(db, smpdtl, wsSample, wsHeader);
									wsSmpdtl.fillOccurrences(dbStmt);
									wsSample.insert(wsSmpdtl);
								}
								catch (Exception e)
								{
									StackError.showStackError(
										"Error creating sample detail",
										e);
								}
							}
			}
			// Not closed if an exception escapes the loop.
			dbStmt.close();
		}
		if (dataTypes.contains(22))
		{
			it = link.getSamples().iterator();
			while (it.hasNext())
			{
				Sample dbSample = it.next();
				if ((dbSample.getLithology() != null)
					&& (dbSample.getLithology().getLithology().isEmpty() == false))
				{
					// The lithology is reloaded from the database before it is copied.
					dbSample.loadLithology(link.getWellID(), link.getDataModel().getLithdesc());
					if (this.hasSample(dbSample) == false)
						wsSample = addSampleCopy(null, dbSample);
					else
						wsSample = this.getSample(dbSample.getSampID());
					wsSample.copyLithology(dbSample.getLithology());
				}
			}
		}
		// remaining non-interp data types
		for (int dType : dataTypes)
		{
			if (SBdb.isInterpDataType(dType))
				continue;
			switch (dType)
			{
				case 2:
				case 4:
				case 6:
				case 8:
				case 22:
				case 1:
					break;
				case 19:
					fillCores(link.getCores().getList(),
						link.getCoreImages(), true);
					break;
				case 20:
					link.getCasing().load(link.getWellID());
					fillCasing(link.getCasing().getList());
					break;
				case 21:
					fillLithology(link.getLithIntervals());
					break;
				case 23:
					for (Curve curve : link.getCurves().getCurves())
						fillCurves(curve.getAbr());
					break;
				case 24:
					fillMarkers(link.getMarkers().getList());
					break;
				case 25:
					fillTVD(false);
					break;
				case 26:
					// The workspace list is replaced, not merged, and holds the same point objects
					// as the linked list.
					if (this.link.getTWTlist().getSize() > 0)
					{
						TWT = new TWTList(db);
						for (int i = 0; i < link.getTWTlist().getSize(); i++)
							TWT.add(link.getTWTlist().get(i));
					}
					break;
				default:
					throw new SBException(
						"Cannot process data type: " + dType + " in WsWell.fillData");
			}
		}
		// Ranges are recomputed from the copied data, for the requested types only.
		this.resetDataMonitors();
		this.updateStatus(dataTypes);
	}

	public void fillCurves(String abr)
		throws SQLException, SBException
	{
		outer: 
		for (Curve curve : link.getCurves().getCurves())
		{
			// Curves are matched by abbreviation and skipped when a curve with the same ID is
			// present.
			if (curve.getAbr().equals(abr))
			{
				// check its not in already
				for (Curve existing : getCurves().getCurves())
					if (existing.getID() == curve.getID())
						continue outer;
				db.fillLogDef(link.getDataModel().getLogDef(abr));
				this.getCurves().add(db, this.getWellID(), new Curve(db, curve));
			}
		}
	}

	/*
	 * fills the TVD list or the planned TVD list from the linked well, unless already present
	 */
	public void fillTVD(boolean plan)
		throws SQLException, SBException
	{
		// An existing list is never overwritten.
		if (((!plan) && (TVD != null)) || ((plan) && (TVDplan != null)))
			return;
		// The check reads the surveyed list even when the planned list is filled.
		if (link.getTVDlist(false).getSize() > 0)
		{
			TVDList list = new TVDList(db, false);
			for (int i = 0; i < link.getTVDlist(plan).getSize(); i++)
			list.add(new TVDepth( link.getTVDlist(plan).get(i)));
			if (plan)
				TVDplan = list;
			else TVD = list;
		}
	}

	/**
	 * adds copies of the casing points not already present
	 */
	public void fillCasing(List<CasingPoint> list)
		throws SBException
	{
		if (casing == null)
			casing = new Casing(db);
		// skip casing points already present
		outer: 
		for (CasingPoint casingPoint : list)
		{
			for (CasingPoint existing : casing.getList())
				if (existing.getSortEntry().equals(casingPoint.getSortEntry()))
					continue outer;
			CasingPoint wsCasingPoint = new CasingPoint(casingPoint);
			casing.add(wsCasingPoint);
		}
	}

	/**
	 * list of seismic markers
	 */
	public void fillMarkers(List<SeismicMarker> list)
		throws SBException
	{
		boolean check = true;
		if (markers == null)
		{ // no need to check for existing markers - markers is empty
			markers = new Markers(db);
			check = false;
		}
		// check its not in already
		outer: for (SeismicMarker marker : list)
		{
			if (check)
				for (SeismicMarker existing : markers.getList())
					if (Math.abs(existing.getDepth() - marker.getDepth()) < 0.002899999963119626)
						continue outer;
			markers.add(new SeismicMarker(marker));
		}
	}

	/**
	 * copy whole lithology directly from database list, one piece at a time - include interval or qualifier
	 */
	public void fillLithology(List<LithBase> dbLithBases)
		throws SQLException
	{
		boolean checkExisting = (lithIntervals != null);
		if (!checkExisting)
			this.getLithIntervals();// create it empty
		// skip intervals of the same class at the same top depth
		outer: 
		for (LithBase lithInterval : dbLithBases)
		{
			if (checkExisting)
				for (LithBase existing : lithIntervals)
					if ((existing.getClass() ==
							lithInterval.getClass())
							&& (Math.abs(existing.topDepth - lithInterval
							.topDepth) < 0.002899999963119626))
						continue outer;
			LithBase wsLithInterval;
			if (lithInterval instanceof LithQualifier)
				wsLithInterval = new LithQualifier(db, (LithQualifier) lithInterval);
			else
				wsLithInterval = new LithInterval(db, (LithInterval) lithInterval);
			lithIntervals.add(wsLithInterval);
		}
	}

	/*
	 * fill cores, core images and, if requested, the core shift
	 */
	public void fillCores(List<CoredInterval> cores,
		List<CoreImage> coreImages, boolean coreShift)
		throws SBException, SQLException
	{
		// fill cores
		if ((cores != null) && (!cores.isEmpty()))
		{
			if (this.cores == null)
				this.cores = new Cores(db);
			for (CoredInterval coredInterval : cores)
			{
				CoredInterval wsCoredInterval =
					new CoredInterval(coredInterval);
				try
				{
					// A core the list refuses to add is skipped without notice.
					this.cores.add(wsCoredInterval);
				}
				catch (SBException e)
				{
				}
			}
		}
		// fill images
		if ((coreImages != null) && (!coreImages.isEmpty()))
		{
			if (this.coreImages == null)
				this.coreImages = new LinkedList<CoreImage>();
			// skip images at the same top depth
			outer: 
			for (CoreImage coreImage : coreImages)
			{
				for (CoreImage existing : this.coreImages)
					if (Math.abs(existing.getTopDepth() - coreImage.getTopDepth()) < 0.01)
						continue outer;
				CoreImage wsCoreImage = new CoreImage(db, coreImage);
				this.coreImages.add(wsCoreImage);
			}
		}
		// fill coreshift - never overwrites
		if (coreShift && (!(link.getCoreShift().getSize() == 0)) && (this.coreShift == null))
			this.coreShift = new Coreshift(link.getCoreShift());
	}

	/**
	 * duplicates analyses and, if requested, their occurrences
	 *
	 * @param dbDtls the database analyses to copy
	 * @throws SBException
	 */
	public void fillAnalyses(List<Smpdtl> dbDtls, boolean occurrences)
		throws SQLException, SBException
	{
		Statement dbStmt = link.getDataModel().getDatabase().createStatement();
		for (Smpdtl smpdtl : dbDtls)
		{
			Sample dbSample = smpdtl.getSample();
			Sample wsSample;
			if (!this.hasSample(dbSample))
				wsSample = addSampleCopy(null, dbSample);
			else
				wsSample = this.getSample(dbSample.getSampID());
			// The analyst user is copied from the linked database if the workspace lacks it.
			if (db.getUser(smpdtl.getHeader().getAnalystUsrid()) == null)
				db.fillUser(link.db, smpdtl.getHeader().getAnalystUsrid());
			AnalystHeader wsHeader =
				getAnalystHeader(smpdtl.getHeader().getAnalyst(), smpdtl
					.getDiscID(), smpdtl.getAnalyNo(), true);
			Smpdtl wsDtl = wsSample.getSmpdtl(smpdtl.getDiscID(), wsHeader.getAnalyst(), wsHeader.getAnalyNumber());
			// An analysis already present is kept; only its occurrences are filled when it has
			// none and they were asked for.
			if (wsDtl != null)
			{
				if (occurrences && (wsDtl.getNOccs() == 0))
					wsDtl.fillOccurrences(dbStmt);
				continue;
			}
			wsDtl = new Smpdtl(db, smpdtl, wsSample, wsHeader);
			if (occurrences)
				wsDtl.fillOccurrences(dbStmt);
			wsSample.insert(wsDtl);
		}
		dbStmt.close();
	}

	/**
	 * returns the workspace sample, copying it from the linked well if not yet present
	 *
	 * @throws SQLException
	 * @throws SBException
	 */
	public Sample fillSample(int sampID)
		throws SQLException, SBException
	{
		this.getSamples(); // forces creation an empty list of samples if not already exists
		Sample wsSample = this.getSample(sampID); // see if exists in current workspace
		if (wsSample == null)
		{ // if not, copy it from the linked well
			// Requires a link and assumes the linked well has the sample.
			Sample dbSample = link.getSample(sampID);
			wsSample = addSampleCopy(null, dbSample);
		}
		return wsSample;
	}

	/**
	 * fill well data based on supplied workspace InterpHdr, which identifies the workspace interp and links to a database InterpHdr from
	 * which to fill. The workspace interp is created if not present.
	 *
	 * @throws SQLException
	 * @throws SBException
	 * @throws SBPermissionException
	 */
	public void fillData(Set<Integer> dataTypes, InterpHdr wsHdr)
		throws SQLException, SBException, SBPermissionException
	{
		if (link == null)
			return;
		WellInterp wsWellInterp = null;
		Iterator<WellInterp> it = this.getInterpIterator();
		while (it.hasNext())
		{
			WellInterp wsInterp = it.next();
			if (wsInterp.getHeader().getInterpID() == wsHdr.getInterpID())
			{
				wsWellInterp = wsInterp;
				break;
			}
		}
		// A missing workspace interp is created from the linked interp named by the header's link.
		if (wsWellInterp == null)
		{
			System.out.println("Adding Interp in wsWell.fillData: "+ wsHdr.toString());
			wsWellInterp =
				new WellInterp(db, link.getInterp(wsHdr.getLink().getInterpID()), wsHdr);
			interps.add(wsWellInterp);
		}
		WellInterp dbWellInterp =
			link.getInterp(wsHdr.getLink().getInterpID());
		wsWellInterp.fillWorkspace(dataTypes, dbWellInterp, this, link);
		this.resetDataMonitors();
		this.updateStatus(dataTypes);
	}

	public boolean hasSample(Sample sample)
		throws SQLException, SBException
	{
		for (Sample current : this.getSamples())
		{
			if (sample.getSampID() == current.getSampID())
				return true;
		}
		return false;
	}

	public boolean hasTDorTop()
	{
		// A well needs a total depth of at least 0.0029; a 'O' type fails when kick-off is above
		// that.
		if ((this.getType() == 'W') && (this.getHeader().getTD() < 0.002899999963119626))
			return false;
		if ((this.getType() == 'O') && (this.getHeader().getKicko() > 0.002899999963119626))
			return false;
		return true;
	}

	@Override
	public Sample addSampleCopy(Statement stmt, Sample dbSample)
			throws SampleInsertException, SBException, SQLException
	{
		// Assert that this WS well is not connected to the current DB
		assert !db.isConnected();
		
		// Copy the database sample to the workspace
		Sample.Builder builder =
			Sample.copyToWorkspace(db, dbSample);
		
		// Try adding the sample to the model using the builder
		Sample wsSample;
		try
		{
			// The workspace sample gets the database sample ID, so the two stay matched by ID.
			wsSample =
				addSample(builder, dbSample.getSampID(), null);
			wsSample.setLink(dbSample);
		}
		catch (SBPermissionException e)
		{
			throw new IllegalStateException(
					"Unexpected exception in workspace", e);
		}

		// If everything went as expected, return the created sample
		wsSample.status = SbugsStatus.STORED;
		return wsSample;
	}

	@Override
	public Sample addSample(Double sampleTopDepth, Double sampleBaseDepth,
			String sampleType, String sampleLabel) throws SQLException,
			SampleInsertException
	{
		try
		{
			return super.addSample(sampleTopDepth, sampleBaseDepth, sampleType, sampleLabel);
		}
		catch (SBPermissionException pe)
		{
			throw new IllegalStateException("Unexpected PermissionException in workspace", pe);
		}
	}

	@Override
	public Coreshift getCoreShift()
		throws SQLException
	{
		// With a link, the linked well's core shift is returned instead of this well's own.
		if (this.link != null)
			return this.link.getCoreShift();
		else
			return super.getCoreShift();
	}

}
