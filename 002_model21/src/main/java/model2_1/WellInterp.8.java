package model2_1;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import model2_1.api.Discipline;
import model2_1.wellinterp.FaultList;
import model2_1.wellinterp.InterpItem;
import model2_1.wellinterp.InterpList;
import model2_1.wellinterp.InterpListObserver;
import model2_1.wellinterp.SQPickList;

import util.InvalidFieldException;
import util.SBException;
import util.SBObservable;
import util.status.DTMonitor;
import util.status.MergeStatus;
import util.status.SbugsStatus;

/**
 * One interpretation version of a well's data.
 */
public class WellInterp extends SBObservable implements InterpListObserver
{
	// The SBdb object through which all database access is performed
	private final SBdb sbdb;

	// The interp ID for this version of the well data.
	final int interpID;

	// The IGD's for this version.
	// indexed by igdtype
	private final HashMap<Integer, List<IGDIntervalZone>> zones = new HashMap<>();

	// biocoms
	private final List<Biocom> comments;

	// environments
	private final List<IGDIntervalEnv> envs;
	
	// Well events
	private final List<WellEvent> events;
	
	// Line of correlation
	private LOC loc;

	// Lists of interval comments, indexed by igd type: intcoms.get(igdtype)
	private final HashMap<Integer, List<Intcom>> intcoms;

	// igd types that can carry interval comments
	public static final int[] intcomIgdTypes;

	// Fault lists
	private final FaultList faultList;

	// sqpicks for all aspects
	private final SQPickList sqpickList;

	/**
	 * Removes one data type from a well interp.
	 *
	 * @param dType the data type to remove
	 * @throws util.SBException
	 */
	void unloadData(int dType) throws SBException
	{
		InterpList interpList = getInterpListWithDataType(dType);
		if(interpList != null)
		{
			// The interp list is unloaded first for the discipline of the data type; the switch
			// below then clears data held directly by this object.
			interpList.unload(Discipline.getDisc(SBdb.dt2discID(dType)));
		}
		switch(dType)
		{
			// interval values are handled via interpList (above);
			// comment data types: remove the comments of the discipline
			case 3:
			case 5:
			case 7:
			case 9:
			{
				Discipline disc = Discipline.getDisc(SBdb.dt2discID(dType));
				Iterator<Biocom> it = comments.iterator();
				while(it.hasNext()) if(it.next().getDiscipline() == disc) it.remove();
			}
			break;

			// interval data types: clear the IGD list and its interval comments
			case 10:
			case 11:
			case 12:
				// getIGDList with 0 is used only to reach the list for clearing; the IGD type's
				// interval comments are dropped with it.
				getIGDList(IGDInterval.dType2IGDtype(dType), 0).clear();
				if(intcoms.get(IGDInterval.dType2IGDtype(dType)) != null)
					intcoms.remove(IGDInterval.dType2IGDtype(dType));
				break;

			// environments
			case 15:
				envs.clear();
				// Environment interval comments are kept under IGD type 5, so they are dropped
				// together with the environments.
				if(intcoms.get(5) != null)
					intcoms.remove(5);
				break;

			// events
			case 16:
				// Events are guarded by their own lock, the same one storeEvents holds while
				// iterating.
				synchronized(events) { events.clear(); }
				break;
				
			// line of correlation
			case 17:
				loc = null;
				break;
				
			// interval comments
			case 18:
				intcoms.clear();
				break;

			default:
				break;
		}
	}// end unloadData()

	/**
	 * This adds an interval comment to this wellInterp
	 *
	 * @param well        the well this comment is for (for database mode, it must be writeable)
	 * @param intcomBuilder the interval comment to add
	 * @return returns a finalized version of the interval comment
	 */
	public Intcom addIntcom(Well well, Intcom.Builder intcomBuilder)
					throws InvalidFieldException, SQLException, SBException
	{
		// Overlap is checked before the permission check and before anything is built, so an
		// overlapping comment is rejected even for a read-only well.
		checkOverlap(intcomBuilder, null);
		Intcom intcom;
		if(sbdb.isConnected())
		{
			if(!well.canWrite(sbdb, null))
				throw new SBException(well.getDeniedReason(sbdb, "add interval comment", "well", true));
			// Only in database mode does the comment receive the well and interp IDs; in workspace
			// mode it is built without them.
			intcom = intcomBuilder.build(well.getWellID(), interpID);
		}
		else intcom = intcomBuilder.build();
		insert(intcom);
		setChanged();
		return intcom;
	}

	/**
	 * Updates an interval comment that belongs to this wellInterp
	 *
	 * @param original	the original interval comment being changed
	 * @param wellID    the well ID for the well this comment is for
	 * @param topDepth	new value for top depth of the comment
	 * @param baseDepth	new value for base depth of the comment
	 * @param comment		new content of the comment
	 * @return a finalized version of the interval comment
	 */
	public Intcom updateIntcom(Intcom original, int wellID, double topDepth, double baseDepth, String comment)
					throws InvalidFieldException, SQLException, SBException
	{
		if(!sbdb.getWell(wellID).canWrite(sbdb, null))
			throw new SBException(sbdb.getWell(wellID).
							getDeniedReason(sbdb, "update interval comment", "well", true));
		Intcom.Builder intcomBuilder = new Intcom.Builder(sbdb, original.getIGDType(), topDepth).
						baseDepth(baseDepth).comments(comment);
		// The overlap check runs against the comment being replaced as well as the others; passing
		// original lets the new range overlap the old one without being rejected.
		checkOverlap(intcomBuilder, original);
		// The database row is deleted before the new one is built and the list entry is swapped
		// only afterwards; if build fails the original is gone from the database but still listed
		// in memory.
		original.delete(wellID, interpID);
		Intcom intcom = intcomBuilder.build(wellID, interpID);
		intcoms.get(original.getIGDType()).remove(original);
		insert(intcom);
		setChanged();
		return intcom;
	}

	public void deleteIntcoms(int wellID, Collection<Intcom> toDelete) throws SQLException, SBException
	{
		if(sbdb.isConnected())
		{
			if(!sbdb.getWell(wellID).canWrite(sbdb, null))
				throw new SBException(sbdb.getWell(wellID).
								getDeniedReason(sbdb, "delete interval comments", "well", true));
			// Database rows are deleted one at a time before the audit entry; the in-memory
			// removal below runs in both modes.
			for(Intcom intcom : toDelete) intcom.delete(wellID, interpID);
			sbdb.updateAuditTrail("INTCOM", "DELETE " + toDelete.size() + " from "
							+ sbdb.getWell(wellID) + " (" + sbdb.getInterp(interpID) + ")");
		}
		// Every comment's IGD type must already have a list in intcoms, otherwise get returns null
		// here.
		for(Intcom intcom : toDelete) intcoms.get(intcom.getIGDType()).remove(intcom);
		setChanged();
	}

	// Deletes all interval comments of this version for the well directly in the database,
	// without permission check or audit trail
	private void deleteIntcoms(int wellID) throws SQLException
	{
		String sql = "DELETE FROM " + sbdb.DBTableName("INTCMMNTS")
						+ " WHERE interp_id=" + interpID + " AND well_id=" + wellID;
		try (Statement stmt = sbdb.getDatabase().createStatement())
		{
			stmt.executeUpdate(sbdb.modQuery(sql));
		}
		intcoms.clear();
		setChanged();
	}

	/**
	 * Returns a string containing all matching zones and bio-zones.
	 *
	 * @param	depth	The depth in question
	 * @return a string for the zones covering the indicated depth.
	 * If there is no such zone, the empty string is returned.
	 * Otherwise, the hiearchical zone info is reported.
	 */
	String getStratigraphy(double depth) throws SBException
	{

		String strat = "";
		int hier = 0;

		synchronized(zones)
		{
			// Both zones.get(3) and zones.get(4) are iterated without a null check, so both IGD
			// type lists must already be present in the map.
			for(IGDIntervalZone zone : zones.get(3))
			{
				// A zone replaces the current pick only when its hierarchy is strictly higher, so
				// with equal hierarchy the first zone in list order wins; hier starts at 0, so
				// zones with hierarchy 0 or below are never reported.
				if(zone.getTopSample().getDepth() <= depth && zone.getBaseSample().getDepth() >= depth
								&& zone.getHier() > hier)
				{
					strat = zone.toString();
					hier = zone.getHier();
				}
			}
			hier = 0;
			// For each schID found, keep the string of the zone with the highest hierarchy
			// covering this depth, so a biozone is reported only once per schID
			Map<Integer, Integer> hierMap = new HashMap<>();
			Map<Integer, String> bzStringMap = new HashMap<>(); // keyed by schID

			for(IGDIntervalZone zone : zones.get(4))
			{
				// Each schID keeps its own running best hierarchy, so biozones from different
				// schemes are all reported while each scheme contributes only its deepest-ranked
				// match.
				hier = hierMap.get(zone.getSchID()) != null ? hierMap.get(zone.getSchID()) : 0;
				if(zone.getTopSample().getDepth() <= depth && zone.getBaseSample().getDepth() >= depth
								&& zone.getHier() > hier)
				{
					bzStringMap.put(zone.getSchID(), zone.toString());
					hierMap.put(zone.getSchID(), zone.getHier());
				}
			}
			// Biozone strings follow the zone string separated by ", "; their relative order is
			// HashMap order, not depth or schID order.
			for(String bzString : bzStringMap.values())
			{
				if(!strat.isEmpty()) strat += ", ";
				strat += bzString;
			}
		}
		return strat;
	}

	/**
	 * Stores data from the workspace to the database.
	 *
	 * @param wellInterp       the data from the workspace to be inserted.
	 * @param wellID    the well ID for the well the data are for.
	 * @param dataTypes the list of data types to store
	 * @param ws        the workspace the data come from
	 *
	 * @throws util.SBException
	 */
	void store(WellInterp wellInterp, int wellID, Set<Integer> dataTypes, SBdb ws) throws SBException, SQLException
	{
		for(int dType : dataTypes)
		{
			switch(dType)
			{
				case 3:
				case 5:
				case 7:
				case 9:
					storeComments(wellInterp, wellID, SBdb.dt2discID(dType));
					break;
				case 10:
				case 11:
				case 12:
					storeZones(wellInterp.getIGDList(IGDInterval.dType2IGDtype(dType)), wellID, dType);
					break;
				case 13:
					// Sequence data are not stored through a well interp, so this type is always
					// an error here.
					throw new SBException("Attempt by wellInterp to store DTSEQUENCE type");
				case 14:
					storeSqpicks(wellInterp, wellID);
					break;
				case 15:
					storeEnvs(wellInterp.getEnvs(), wellID);
					break;
				case 16:
					storeEvents(wellInterp, wellID, ws);
					break;
				case 17:
					storeLOC(wellInterp, wellID);
					break;
				case 18:
					storeIntcom(wellInterp, wellID, dataTypes);
					break;
				case 27:
					faultList.store(wellInterp.faultList, wellID, null, sbdb);
					break;
				case 29:
					break;
				default:
					// Only types classed as interp data reach the assertion; other unknown types
					// are skipped silently.
					if(SBdb.isInterpDataType(dType))
					{
						assert false;
						System.out.println("Cannot store interpeted data type: " + dType);
					}
					break;
			}
		}
	}// end store

	/**
	 * Store biocoms
	 *
	 * @param wsWellInterp wellInterp in the workspace
	 * @param wellID       the well ID this information is for
	 * @param discID       to specify whether bio-, mad-, etc. pluse comments are being sought
	 * @throws util.SBException
	 */
	public void storeComments(WellInterp wsWellInterp, int wellID, char discID)
					throws SBException, SQLException
	{
		if(!sbdb.getWell(wellID).canWrite(sbdb, null))
			throw new SBException(sbdb.getWell(wellID).
							getDeniedReason(sbdb, "store comments", "well", true));
		if(!sbdb.isConnected())
		{
			throw new IllegalStateException("Attempt to store comments in workspace");
		}
		else
		{
			for(Biocom wsBiocom : wsWellInterp.getComments())
			{
				if(wsBiocom.getDiscID() == discID)
				{
					Biocom dbBiocom = null;
					for(Biocom db : comments)
					{
						// A workspace comment is matched to a stored one by functional
						// equivalence; a match is rewritten only when the workspace copy is partly
						// stored.
						if(wsBiocom.isFuncEquivalent(db))
						{
							dbBiocom = db;
							break;
						}
					}
					if(dbBiocom != null)
					{
						if(wsBiocom.getStatus() == Biocom.PARTSTORED)
						{
							Biocom dbNewBiocom = Biocom.copyToDatabase(wsBiocom, sbdb);
							dbBiocom.update(dbNewBiocom, wellID, interpID);
							setChanged();
						}
					}
					else
					{
						dbBiocom = Biocom.copyToDatabase(wsBiocom, sbdb);
						dbBiocom.store(wellID, interpID);
						insertBiocom(dbBiocom);
						// The workspace comment is marked stored only after its database copy is
						// written and listed.
						wsBiocom.status = Biocom.STORED;
						setChanged();
					}
				}
			}
		}
	}// end storeComments

	/**
	 * Store  IGD interval zones
	 *
	 * @param wsZones  zones of the workspace version
	 * @param wellID   the well ID this information is for
	 * @param dType	 data type
	 * @throws util.SBException
	 */
	public void storeZones(List<IGDIntervalZone> wsZones, int wellID, int dType) throws SBException, SQLException
	{
		assert sbdb.isConnected();
		if(!sbdb.getWell(wellID).canWrite(sbdb, null))
		{
			throw new SBException(sbdb.getWell(wellID).
							getDeniedReason(sbdb, "store intervals", "well", true));
		}

		List<IGDIntervalZone> toStore = new LinkedList<>();
		// toCheck starts as a copy of the stored zones and grows with each accepted new zone, so
		// new zones are checked against each other as well as against what is already stored.
		List<IGDIntervalZone> toCheck = new LinkedList<>(getIGDList(IGDInterval.dType2IGDtype(dType)));
		for(IGDIntervalZone wsZone : wsZones)
		{
			IGDIntervalZone dbZone = null;
			// Matching is by functional equivalence, not identity; a matched zone is updated only
			// when the workspace copy is partly stored, otherwise it is left as is.
			for(IGDIntervalZone db : getIGDList(IGDInterval.dType2IGDtype(dType)))
			{
				if(wsZone.isFuncEquivalent(db))
				{
					dbZone = db;
					break;
				}
			}
			if(dbZone != null)
			{
				if(wsZone.getStatus() == SbugsStatus.PARTSTORED)
				{
					dbZone.update(wsZone, wellID, interpID);
					wsZone.status = IGDInterval.STORED;
					setChanged();
				}
			}
			else
			{
				dbZone = new IGDIntervalZone(sbdb, wsZone);
				try
				{
					// Any overlap aborts before anything is written, since writing happens only in
					// the loop below; an overlap in the workspace list therefore stores none of
					// the new zones.
					checkOverlap(toCheck, IGDIntervalZone.Builder.copyOf(dbZone), null, true);
				}
				catch(InvalidFieldException e)
				{
					throw new SBException(e.getMessage());
				}
				toCheck.add(dbZone);
				toStore.add(dbZone);
			}
		}
		// All zones are written to the database before any is inserted into the in-memory list, so
		// a write failure part way leaves the in-memory list without any of the new zones.
		for(IGDIntervalZone zone : toStore)
		{
			zone.store(wellID, interpID);
			zone.status = IGDInterval.STORED;
		}
		for(IGDIntervalZone zone : toStore)
		{
			insertZone(zone);
			setChanged();
		}
	}// end storeZones()

	/**
	 * Store  environments
	 *
	 * @param envs  environments of the workspace version
	 * @param wellID   the well ID this information is for
	 * @throws util.SBException
	 */
	public void storeEnvs(List<IGDIntervalEnv> envs, int wellID) throws SBException, SQLException
	{
		if(!sbdb.getWell(wellID).canWrite(sbdb, null))
			throw new SBException(sbdb.getWell(wellID).
							getDeniedReason(sbdb, "store comments", "well", true));
		if(!sbdb.isConnected())
		{
			throw new IllegalStateException("Attempt to store comments in workspace");
		}
		else
		{
			List<IGDIntervalEnv> toStore = new LinkedList<>();
			List<IGDIntervalEnv> toCheck = new ArrayList<>();
			// toCheck is seeded with the stored environments so new ones are checked both against
			// stored ones and against each other before any write.
			if(this.envs != null) toCheck.addAll(this.envs);
			for(IGDIntervalEnv wsZone : envs)
			{
				IGDIntervalEnv dbZone = null;
				for(IGDIntervalEnv db : getEnvs())
				{
					if(wsZone.isFuncEquivalent(db))
					{
						dbZone = db;
						break;
					}
				}
				if(dbZone != null)
				{
					if(wsZone.getStatus() == SbugsStatus.PARTSTORED)
					{
						dbZone.update(wsZone, wellID, interpID);
						wsZone.status = IGDInterval.STORED;
						setChanged();
					}
				}
				else
				{
					dbZone = new IGDIntervalEnv(sbdb, wsZone);
					try
					{
						checkOverlap(toCheck, IGDIntervalEnv.Builder.copyOf(dbZone), null, true);
					}
					catch(InvalidFieldException e)
					{
						throw new SBException(e.getMessage());
					}
					toCheck.add(dbZone);
					toStore.add(dbZone);
				}
			}
			// One statement is shared for writing every new environment and is closed once all are
			// written.
			try (Statement stmt = sbdb.getDatabase().createStatement())
			{
				for(IGDIntervalEnv zone : toStore)
				{
					zone.store(stmt, wellID, interpID);
					zone.status = IGDInterval.STORED;
				}
			}
			for(IGDIntervalEnv zone : toStore)
			{
				insertEnv(zone);
				setChanged();
			}
		}
	}// end storeEnvs()

	/**
	 * Store interval comments
	 *
	 * @param wsWellInterp WellInterp for workspace version
	 * @param wellID       the well ID this information is for
	 * @param dataTypes    the data types being stored
	 * @throws util.SBException
	 */
	void storeIntcom(WellInterp wsWellInterp, int wellID, Set<Integer> dataTypes) throws SBException, SQLException
	{
		for(int igdType : intcomIgdTypes)
		{
			// Store the interval comments if the igd type belongs to a data type being stored, or is 0
			if(igdType == 0 || dataTypes.contains(IGDInterval.igdType2dType(igdType)))
			{
				if(wsWellInterp.intcoms.get(igdType) == null) continue;
				// Called for its side effect of making sure this.intcoms holds a list for igdType
				// before it is iterated below.
				this.getIntcoms(igdType);
				for(Intcom ws : wsWellInterp.intcoms.get(igdType))
				{
					Intcom dbIntcom = null;
					for(Intcom db : this.intcoms.get(igdType))
					{
						// Comments match by sort entry; a match is reported and skipped, never
						// updated.
						if(db.getSortEntry().equals(ws.getSortEntry()))
						{
							dbIntcom = db;
							break;
						}
					}
					if(dbIntcom != null)
					{
						// A matching comment is already stored; updating is not supported
						System.out.println("WellInterp.storeIntcom:attempt to udpate");
					}
					else
					{
						dbIntcom = new Intcom(ws, sbdb);
						dbIntcom.store(wellID, interpID);
						insert(dbIntcom);
						setChanged();
					}
				}
			}
		}
	}

	/**
	 * Store sqpick info for a single interp ID
	 *
	 * @param wsWellInterp WellInterp for workspace version
	 * @param wellID       the well ID this information is for
	 * @throws util.SBException
	 */
	void storeSqpicks(WellInterp wsWellInterp, int wellID) throws SBException, SQLException
	{
		sqpickList.store(wsWellInterp.sqpickList, wellID, null, sbdb);
	}

	/**
	 * Store bio-events
	 *
	 * @param wsWellInterp WellInterp for workspace version
	 * @param wellID       the well ID this information is for
	 * @param ws           the workspace the events come from
	 * @throws util.SBException
	 */
	public void storeEvents(WellInterp wsWellInterp, int wellID, SBdb ws) throws SBException, SQLException
	{
		if(!sbdb.getWell(wellID).canWrite(sbdb, null))
		{
			throw new SBException(sbdb.getWell(wellID).
							getDeniedReason(sbdb, "store events", "well", true));
		}

		if(!sbdb.isConnected())
		{
			throw new IllegalStateException("Attempt to copy WellEvent to datavase when not connected");
		}
		synchronized(events)
		{
			for(WellEvent wsEvent : wsWellInterp.events)
			{
				WellEvent dbEvent = null;
				for(WellEvent dbE : events)
				{
					if(wsEvent.isFuncEquivalent(dbE))
					{
						dbEvent = dbE;
						break;
					}
				}
				if(dbEvent != null)
				{
					// A matching event is already stored; updating is not supported
					System.out.println("WellInterp.storeEvents:attempt to udpate");
				}
				else
				{
					// Only events linked to a database event are stored; the sample, event and
					// analyst are all remapped through their links from the workspace to the
					// database.
					if(wsEvent.getEvent().getLink() != null)
					{
						WellEvent.Builder builder = WellEvent.Builder.copyOf(wsEvent);
						builder.audit(new Audit(sbdb, ws, wsEvent.getAudit()));
						builder.sample(wsEvent.getSample().getLink_2());
						builder.event(wsEvent.getEvent().getLink());
						// An analyst value of 0 or less means none, so no user lookup is made.
						if(wsEvent.getAnalyst() > 0)
							builder.analyst(ws.getUser(wsEvent.getAnalyst()).getLink().getUsrID());
						WellEvent event = builder.build(sbdb, wellID, interpID);
						insertEvent(event);
					}
					else System.out.println("WellInterp.storeEvents:Can't store unlinked event: " + wsEvent);
				}
			}
		}
	}// end storeEvents

	void storeLOC(WellInterp wsWellInterp, int wellID) throws SBException, SQLException
	{
		if(wsWellInterp.loc == null) return;
		if(loc != null)
		{
			// An equal LOC is left alone; a different one is deleted first, so each version holds
			// at most one stored LOC.
			if(wsWellInterp.loc.equals(loc)) return;
			else loc.delete(wellID, interpID);
		}
		loc = new LOC(wsWellInterp.loc, sbdb);
		loc.store(wellID, interpID);
		setChanged();
	}

	/**
	 * Updates the status of each SQ pick against the SQ picks of the linked well,
	 * or of this version when there is no link, and merges it into the monitor.
	 *
	 * @param monitor	monitor receiving the merged status
	 * @param link		linked well, may be null
	 * @param wellUnits	units of the well
	 * @throws util.SBException
	 */
	public void updateSQPickStatus(DTMonitor monitor, Well link, char wellUnits)
					throws SBException, SQLException
	{
		if(monitor == null) throw new SBException("Data type monitor null in updateSQPickStatus");
		monitor.setStatus(SbugsStatus.UNKNOWN);
		for(SQPick sqpick : getSQPicks())
		{
			
			monitor.setHasData(true);
			// A well ID of 0 is treated the same as no link, so picks are compared against this
			// version's own picks.
			if(link != null && link.getWellID() != 0)
				sqpick.updateStatus(link.getInterp(interpID).getSQPicks());
			else sqpick.updateStatus(this.getSQPicks());
			// Status starts as UNKNOWN and each pick is merged in, so with no picks the monitor
			// stays UNKNOWN and has-data is not set.
			monitor.setStatus(MergeStatus.merge(monitor.getStatus(), sqpick.getStatus()));
		}
	}// end updateSQPickStatus()

	/**
	 * Copies the selected item into another interp version of the well.
	 *
	 * @param item           source item to be copied
	 * @param wsWell          Well containing the source item from which to copy
	 * @param newWellInterp    WellInterp we are copying into
	 * @throws util.SBException
	 */
	public void copy(InterpItem item, Well wsWell, WellInterp newWellInterp)
					throws SQLException, SBException, InvalidFieldException
	{
		InterpList interpList = newWellInterp.getInterpList(item);
		if(!wsWell.canWrite(sbdb, null))
			throw new SBException(wsWell.getDeniedReason(sbdb, "copy " + interpList.getItemDescriptor(), "well", true));
		// The self-copy check comes after the permission check, so a read-only well reports denial
		// first.
		if(newWellInterp == this)
			throw new IllegalArgumentException("Illegal attempt to copy "
							+ interpList.getItemDescriptor() + ": new version is the same as original version");
		interpList.insertStoredCopy(item, wsWell.getWellID(), newWellInterp.sbdb);
		newWellInterp.setChanged();
	}

	/**
	 * Moves the designated item into another interp version of the well.
	 *
	 * @param item           source item to be moved
	 * @param wsWell          Well containing the source item from which to move
	 * @param newWellInterp    WellInterp we are moving into
	 * @throws util.SBException
	 */
	public void move(InterpItem item, Well wsWell, WellInterp newWellInterp)
					throws SQLException, SBException
	{
		InterpList interpList = this.getInterpList(item);
		if(!wsWell.canWrite(sbdb, null))
		{
			throw new SBException(wsWell.
							getDeniedReason(sbdb, "move " + interpList.getItemDescriptor(), "well", true));
		}
		// The database move happens before either in-memory list changes; a failing move leaves
		// both lists untouched.
		item.move(wsWell.getWellID(), interpID, newWellInterp.interpID);
		interpList.remove(item);
		InterpList newInterpList = newWellInterp.getInterpList(item);
		newInterpList.insert(item);
		setChanged();
		newWellInterp.setChanged();
	}// end move()

	/**
	 * Environments are compared by top ID only, so two environments with the same top are treated
	 * as the same.
	 */
	private boolean hasEnv(IGDIntervalEnv env)
	{
		for(IGDIntervalEnv current : envs)
		{
			if(env.getTopID() == current.getTopID()) return true;
		}
		return false;
	}

	/**
	 * Moves the selected biocomment into another interp version of the well.
	 *
	 * @param wsWell          well containing the data
	 * @param biocom         biocomment to be moved into the new interp
	 * @param newWellInterp    WellInterp we are moving into
	 * @throws util.SBException
	 */
	public void moveBiocom(Well wsWell, Biocom biocom, WellInterp newWellInterp)
					throws SQLException, SBException
	{
		if(!wsWell.canWrite(sbdb, null))
			throw new SBException(wsWell.
							getDeniedReason(sbdb, "move comment", "well", true));
		biocom.move(wsWell.getWellID(), interpID, newWellInterp.interpID);
		comments.remove(biocom);

		setChanged();
		newWellInterp.insertBiocom(biocom);
		newWellInterp.setChanged();
	}// end moveBiocom()

	/**
	 * Copies the selected biocomment into another interp version of the well.
	 *
	 * @param wsWell          well containing the data
	 * @param biocom         biocomment to be added to the interp
	 * @param newWellInterp    WellInterp in which the new comment is copied
	 * @throws util.SBException
	 */
	public void copyBiocom(Well wsWell, Biocom biocom, WellInterp newWellInterp)
					throws SQLException, SBException
	{
		if(!wsWell.canWrite(sbdb, null))
			throw new SBException(wsWell.
							getDeniedReason(sbdb, "copy comment", "well", true));
		newWellInterp.insertBiocom(Biocom.Builder.copyOf(biocom, newWellInterp.sbdb)
						.build(wsWell.getWellID(), newWellInterp.interpID));
		newWellInterp.setChanged();
	}// end copyBiocom()

	/**
	 * Moves or copies the selected interval comment into another interp version of the well.
	 *
	 * @param wsWell         well containing the data
	 * @param intcom         intcom to be moved or copied into the new interp
	 * @param newWellInterp   WellInterp we are moving/copying into
	 * @param deleteOriginal whether original should be deleted, i.e., move or copy
	 * @throws util.SBException on failure
	 */
	public void copyIntcom(Well wsWell, Intcom intcom, WellInterp newWellInterp, boolean deleteOriginal)
					throws SQLException, SBException, InvalidFieldException
	{
		if(newWellInterp == this)
			throw new IllegalArgumentException("Illegal attempt to move interval comment: new version is the same as original version");
		if(!wsWell.canWrite(sbdb, null))
			throw new SBException(wsWell.
							getDeniedReason(sbdb, "copy interval comment", "well", true));
		// The comment must belong to this version; its type's list must exist, or get returns
		// null.
		if(!intcoms.get(intcom.getIGDType()).contains(intcom))
			throw new IllegalArgumentException("Illegal attempt to move interval comment: comment is not in version");

		Intcom.Builder intcomBuilder = Intcom.Builder.copyOf(intcom);
		// Overlap is checked in the target version before anything moves, so a rejected comment
		// stays where it was.
		newWellInterp.checkOverlap(intcomBuilder, null);
		if(deleteOriginal)
		{
			intcom.move(wsWell.getWellID(), interpID, newWellInterp.interpID);
			intcoms.get(intcom.getIGDType()).remove(intcom);
			setChanged();
		}
		else intcom = intcomBuilder.build(wsWell.getWellID(), newWellInterp.interpID);
		newWellInterp.insert(intcom);
		newWellInterp.setChanged();
	}// end copyIntcom()

	/**
	 * Copies or moves the LOC (line of correlation) into another interp version of the well.
	 *
	 * @param wellID         well containing the data
	 * @param newWellInterp       WellInterp we are moving into
	 * @param deleteOriginal whether the original should be deleted, i.e., move or copy
	 * @throws util.SBException on failure
	 */
	public void copyLOC(int wellID, WellInterp newWellInterp, boolean deleteOriginal)
					throws SQLException, SBException
	{
		if(newWellInterp == this)
			throw new IllegalArgumentException("Illegal attempt to move LOC: new version is the same as original version");
		// A LOC is copied only when this version has one and the target has none or an empty one;
		// otherwise the call fails.
		if(loc != null && (newWellInterp.getLOC() == null || newWellInterp.getLOC().getNodes().isEmpty()))
		{
			if(!sbdb.getWell(wellID).canWrite(sbdb, null))
				throw new SBException(sbdb.getWell(wellID).
								getDeniedReason(sbdb, "copy depth/age curve", "well", true));
			LOC copy = new LOC(loc);
			copy.store(wellID, newWellInterp.getHeader().getInterpID());
			newWellInterp.loc = copy;
			// The original is deleted only after the copy is stored, so a failed store leaves the
			// original in place.
			if(deleteOriginal) deleteLOC(wellID);
			newWellInterp.setChanged();
			this.setChanged();
		}
		else throw new IllegalArgumentException("Illegal attempt to move LOC: original is null or new interp already contains LOC");
	}// end copyLOC()
}// end class WellInterp
