package model3;

import com.valdetix.model3.Discipline;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import model3.wellinterp.FaultList;
import model3.wellinterp.InterpList;
import model3.wellinterp.InterpListObserver;
import model3.wellinterp.SQPickList;

import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;
import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.status.DTMonitor;

public class WellInterp extends SBObservable implements InterpListObserver {
	private static final Logger LOGGER = Logger.getLogger(WellInterp.class.getName());
	
	private final SBdb sbdb;
	private InterpHdr interp;
	final int interpID;	// Immutable.
	private final HashMap<Integer, List<IGDIntervalZone>> zones = new HashMap<>();// per IGD type
	private final List<Biocom> comments = new LinkedList<>();
	private final List<IGDIntervalEnv> envs = new LinkedList<>();
	private final List<WellEvent> events = new LinkedList<>();
	private LOC loc;
	private final HashMap<Integer, List<Intcom>> intcoms = new HashMap<>(); // per IGD type

	private final FaultList faultList;
	private final SQPickList sqpickList;

	/**
	 * Returns the IDs of IGD type 4 schemes, limited to the given discipline unless disc is null.
	 * Entries are removed from the list returned by getIGDSchemes while it is iterated.
	 */
	public Set<Integer> getBiozoneSchemes(Discipline disc) throws SQLException {
		List<IGDScheme> schemes = getIGDSchemes(4);
		if (disc != null) {
			ListIterator<IGDScheme> it = schemes.listIterator();
			while (it.hasNext()) {
				IGDScheme scheme = it.next();
				if (scheme.getDiscipline() != disc) {
					it.remove();
				}
			}
		}

		Set<Integer> IDs = new HashSet<>();
		for (IGDScheme scheme : schemes) {
			IDs.add(scheme.getID());
		}
		return IDs;
	}

	/**
	 * Returns true when any comment, zone or environment interval of the requested types has this
	 * sample as its top or base. ID 0 never matches.
	 */
	boolean sampleIsUsed(int sampOrDonorID, Set dataTypes) throws SBException {
		if (sampOrDonorID == 0) {
			return false;
		}

		for (Object dataType : dataTypes) {
			int columnType = (Integer) dataType;
			switch (columnType) {
				case 3:
				case 5:
				case 7:
				case 9:
					if (sampleInComments(sampOrDonorID, SBdb.dt2discID(columnType))) {
						return true;
					}
					break;
				case 10:
				case 11:
				case 12:
					if (sampleInIGD(sampOrDonorID, IGDInterval.dType2IGDtype(columnType))) {
						return true;
					}
					break;
				case 15:
					if (sampleInEnv(sampOrDonorID)) {
						return true;
					}
					break;
			}
		}
		return false;
	}

	void writeDEX(FileWriter out, char units, String eol, Set dataTypes) throws IOException, SBException, SQLException {
		Iterator en = dataTypes.iterator();
		while (en.hasNext()) {
			int columnType = (Integer) en.next();
			switch (columnType) {
				case 3:
				case 5:
				case 7:
				case 9:
					writeDEXComments(out, eol, SBdb.dt2discID(columnType));
					break;
				case 10:
				case 11:
				case 12:
					writeDEXIGDIntervals(out, units, eol, IGDInterval.dType2IGDtype(columnType));
					break;
				case 15:
					writeDEXEnvIntervals(out, units, eol);
					break;
			}
		}
	}

	/**
	 * Writes this interpretation's data for each requested type and returns the user IDs reported
	 * by each writer, so the caller can export the matching users. Duplicates are not removed.
	 */
	public LinkedList<Integer> writeXML(BufferedWriter out, char units, int ind, Set<Integer> dataTypes) throws IOException,
			SBException, SQLException {
		LinkedList<Integer> userIDs = new LinkedList<>();

		String indStrg = SB.getXMLIndent(ind);
		out.write(indStrg +
				"<WellInterpretationID>" + interpID + "</WellInterpretationID>" + '\n');

		Iterator it = dataTypes.iterator();
		while (it.hasNext()) {
			int dataType = (Integer) it.next();

			// A data type handled by an InterpList is written by that list and skips the switch,
			// so the cases below cover only types that no list claims.
			InterpList interpList = getInterpListWithDataType(dataType);
			if (interpList != null) {
				userIDs.addAll(interpList.writeXML(out, ind, Discipline.getDisc(SBdb.dt2discID(dataType)), units));
				continue;
			}
			switch (dataType) {
				case 3:
				case 5:
				case 7:
				case 9:
					userIDs.addAll(writeXMLComments(out, ind, SBdb.dt2discID(dataType),units));
					break;
				case 10:
				case 11:
				case 12:
					userIDs.addAll(writeXMLIGDIntervals(out, units, ind, IGDInterval.dType2IGDtype(dataType)));
					break;
				case 15:
					userIDs.addAll(writeXMLEnvIntervals(out, ind, units));
					break;
				case 18:
					writeXMLIntcom(out, ind, units);
					break;
				case 16:
					// Events are written while holding the list lock, which matches the lock taken
					// when unloadData clears them.
					synchronized (events) {
						for (WellEvent event : events) {
							event.writeXML(out, ind, units);
						}
					}
					break;
				case 17:
					writeXMLloc(out, ind, units);
					break;
				// Types 14 and 27 are expected to be claimed by the SQ-pick and fault lists above,
				// so reaching this case is an error.
				case 14:
				case 27:
					assert false;
					break;
				default:
					// Unknown types that are not interpretation types are ignored without a
					// message.
					if (SBdb.isInterpDataType(dataType)) {
						System.out.println("WellInterp.writeXML:Cannot write XML for data type: " + dataType);
					}
			}
		}
		return userIDs;
	}

	/**
	 * Create from XML
	 */
	WellInterp(SBdb db, WsWell well, Element xml, Set<Integer> dataTypes)
			throws SQLException, SBException, ParseException {
		sbdb = db;

		String strg;
		if ((strg = xml.getChildTextNormalize("WellInterpretationID")) != null) {
			interpID = Integer.parseInt(strg);
		} else {
			assert (false);
			interpID = 0;
		}

		// Interpretation attributes
		interp = db.getInterp(interpID);
		if (interp == null) {
			try {
				interp = (db.addInterp(xml.getAttributeValue("Description"), interpID));
			} catch (InvalidFieldException ife) {
				throw new SBException("Unexpected InvalidFieldException: " + ife.getMessage(), ife);
			}
		}

		// These lists must exist before getInterpLists() is iterated below, because each one
		// parses its own part of the XML.
		sqpickList = new SQPickList(interpID, this);
		faultList = new FaultList(interpID, this);

		// Zonation intervals
		zones.put(3, new LinkedList<>());
		zones.put(2, new LinkedList<>());
		zones.put(4, new LinkedList<>());

		for (InterpList interpList : getInterpLists()) {
			interpList.parseXML(xml, sbdb, well, dataTypes);
		}

		// Biostratigraphic comments
		Iterator it = xml.getContent(new ElementFilter("BiostratigraphicComment")).iterator();
		while (it.hasNext()) {
			Biocom biocom = Biocom.parse(db, well, (Element) it.next(), dataTypes);
			// Comments with null or empty text are dropped on load.
			if (biocom.getText() != null && biocom.getText().length() > 0) {
				comments.add(biocom);
			}
		}

		// Zonation intervals
		it = xml.getContent(new ElementFilter("IGDInterval")).iterator();
		while (it.hasNext()) {
			IGDIntervalZone zone = new IGDIntervalZone(db, well, (Element) it.next());
			// Each parsed item records its data type in the caller's set, so after construction
			// the set also names every type found in the XML.
			dataTypes.add(IGDInterval.igdType2dType(zone.getIGDType()));
			insertZone(zone);
		}

		// Environmental intervals
		it = xml.getContent(new ElementFilter("EnvironmentInterval")).iterator();
		while (it.hasNext()) {
			try {
				IGDIntervalEnv env = IGDIntervalEnv.parse(db, well, (Element) it.next());
				dataTypes.add(15);
				insertEnv(env);
			} catch (IllegalStateException | SBException ex) {
				LOGGER.log(Level.WARNING, "Error parsing environment interval: " + well.getWellName() + "," + toString());
			}
		}

		// Interval comments
		it = xml.getContent(new ElementFilter("IntervalComment")).iterator();
		while (it.hasNext()) {
			Intcom intcom = new Intcom(db, (Element) it.next());
			dataTypes.add(18);
			// This call is made for its side effect, presumably so the list for this IGD type
			// exists before insert(intcom) adds to it.
			getIntcoms(intcom.getIGDType());
			insert(intcom);
		}

		// Locations
		Element el; // Assume at most one location per interpretation
		if ((el = xml.getChild("LOC")) != null) {
			loc = new LOC(db, el);
			dataTypes.add(17);
		}

		// Events
		it = xml.getContent(new ElementFilter("WellEvent")).iterator();
		while (it.hasNext()) {
			WellEvent.Builder eventBuilder = WellEvent.parse(db, well, (Element) it.next());
			dataTypes.add(16);
			insertEvent(eventBuilder.build(db));
		}
	}

	void writeDEXComments(FileWriter out, String eol, char discID) throws IOException, SBException, SQLException {
		for (Biocom comment : comments) {
			if (comment.getDiscID() == discID) {
				comment.writeDEX(out, eol);
			}
		}
	}

	private LinkedList<Integer> writeXMLComments(BufferedWriter out, int indent, char discID, char units)
			throws IOException, SBException, SQLException {
		LinkedList<Integer> userIDs = new LinkedList<>();
		for (Biocom comment : comments) {
			if (comment.getDiscID() == discID) {
				// A comment whose text is only blanks is left out of the XML.
				if (!comment.getText().trim().isEmpty()) {
					userIDs.addAll(comment.writeXML(out, indent, units));
				}
			}
		}
		return userIDs;
	}

	void writeXMLIntcom(BufferedWriter out, int indent, char units) throws IOException, SBException, SQLException {
		// Nothing is written unless key 0 is present; when it is, comments under every IGD type
		// key are written, not only key 0.
		if (intcoms.get(0) == null) {
			return;
		}
		for (int i : intcoms.keySet()) {
			for (Intcom intcom : intcoms.get(i)) {
				intcom.writeXML(out, indent, units);
			}
		}

	}

	void writeXMLloc(BufferedWriter out, int indent, char units) throws IOException, SBException, SQLException {
		if (loc == null) {
			return;
		}
		loc.writeXML(out, indent, units);
	}

	private boolean sampleInComments(int sampOrDonorID, char discID) throws SBException {
		for (Biocom comment : comments) {
			if (comment.getDiscID() == discID) {
				// A comment without a top sample is treated as corrupt and raises an error instead
				// of being skipped.
				if (comment.getTopSample() == null) {
					throw new SBException("Sample null in comment : " + comment);
				} else if (comment.getTopSample().getSampID() == sampOrDonorID ||
						(comment.getBaseSample() != null && comment.getBaseSample().getSampID() == sampOrDonorID)) {
					return true;
				}
			}
		}
		return false;
	}

	void writeDEXIGDIntervals(FileWriter out, char units, String eol, int igdType) throws IOException, SBException, SQLException {
		List<IGDIntervalZone> igd = getIGDList(igdType, 0);
		for (IGDIntervalZone zone : igd) {
			zone.writeDEX(out, eol, units, SB.df);
			out.write(eol);
		}
	}

	LinkedList<Integer> writeXMLIGDIntervals(BufferedWriter out, char units, int ind, int igdType) throws IOException, SBException, SQLException {
		LinkedList<Integer> userIDs = new LinkedList<>();

		List<IGDIntervalZone> igd = getIGDList(igdType, 0);
		for (IGDIntervalZone zone : igd) {
			userIDs.addAll(zone.writeXML(out, ind, units, sbdb));
		}
		return userIDs;
	}

	void writeDEXEnvIntervals(FileWriter out, char units, String eol) throws IOException, SBException, SQLException {
		for (IGDIntervalEnv env : envs) {
			env.writeDEX(out, eol, units, SB.df);
			out.write(eol);
		}
	}

	LinkedList<Integer> writeXMLEnvIntervals(BufferedWriter out, int indent, char units) throws IOException, SBException, SQLException {

		LinkedList<Integer> userIDs = new LinkedList<>();

		for (IGDIntervalEnv env : envs) {
			userIDs.addAll(env.writeXML(out, indent, units));
		}
		return userIDs;
	}

	boolean sampleInIGD(int sampOrDonorID, int igdType) throws SBException {
		List<IGDIntervalZone> igd = getIGDList(igdType, 0);
		for (IGDIntervalZone zone : igd) {
			if (zone.topSample.getSampID() == sampOrDonorID ||
					(zone.baseSample != null && zone.baseSample.getSampID() == sampOrDonorID)) {
				return true;
			}
		}
		return false;
	}

	private boolean sampleInEnv(int sampOrDonorID) throws SBException {
		for (IGDIntervalEnv zone : envs) {
			if (zone.topSample.getSampID() == sampOrDonorID ||
					(zone.baseSample != null && zone.baseSample.getSampID() == sampOrDonorID)) {
				return true;
			}
		}
		return false;
	}

	/*
	 * For aggregate data status
	 */
	void refreshDataRange(int wellID, int dType, DTMonitor monitor)
			throws SQLException, SBException {
		// The status is reset first so that a failed query or an exception below leaves it UNKNOWN
		// rather than a stale value.
		monitor.setStatus(DTMonitor.UNKNOWN);

		List<Double> depths = new ArrayList<>();
		String sql = null;
		boolean fourDepths = true;
		// Any type not listed throws, so a new interpretation data type needs its own case here
		// before its status can be refreshed.
		switch (dType) {
			case 3:
			case 5:
			case 7:
			case 9:
				Discipline disc = Discipline.getDisc(SBdb.dt2discID(dType));
				for (Biocom comment : comments) {
					if (comment.getDiscipline() == disc) {
						depths.add(comment.getSample().getDepth());
					}
				}
				sql = "SELECT max(s.top_depth) as maxtop,max(s.base_depth) as maxbot,min(s.base_depth) as minbot," +
						"min(s.top_depth) as mintop FROM " +
						sbdb.DBTableName("samples") + " s," + sbdb.DBTableName("BCMMNTS") +
						" b WHERE s.well_id=" + wellID + " AND s.samp_id=b.usamp_id AND s.well_id=b.well_id AND b.disc_id='" +
						disc.getChar() + "' AND interp_id=" + interpID;
				break;
			case 10:
			case 11:
			case 12:
				int igdType = IGDInterval.dType2IGDtype(dType);
				for (IGDIntervalZone zone : getIGDList(igdType)) {
					depths.add(zone.getTopSample().getDepth());
					// This assumes every loaded zone has a base sample; a zone with a null base
					// sample throws here.
					depths.add(zone.getBaseSample().getDepth());
				}
				sql = "SELECT max(s.top_depth) as maxtop,max(s.base_depth) as maxbot,min(s.base_depth) as minbot," +
						"min(s.top_depth) as mintop FROM " +
						sbdb.DBTableName("samples") + " s," +
						sbdb.DBTableName((igdType == 2) ? "IGD_LSTRAT" : "IGD") +
						" i WHERE s.well_id=" + wellID + " AND i.well_id=" + wellID +
						" AND i.igd_type=" + igdType + " AND" +
						" (s.samp_id=i.top_id OR s.samp_id=i.base_id) AND interp_id=" + interpID;
				break;
			case 14:
				for (SQPick pick : getSQPicks()) {
					depths.add(pick.getSample().getDepth());
				}
				sql = "SELECT max(s.top_depth) as maxtop,max(s.base_depth) as maxbot,min(s.base_depth) as minbot," +
						"min(s.top_depth) as mintop FROM " +
						sbdb.DBTableName("samples") + " s," + sbdb.DBTableName("SQPICK") +
						" b WHERE s.well_id=" + wellID + " AND s.samp_id=b.samp_id AND s.well_id=b.well_id AND interp_id=" + interpID;
				break;
			case 15:
				for (IGDIntervalEnv env : envs) {
					depths.add((env.getTopSample()).getDepth());
					depths.add((env.getBaseSample()).getDepth());
				}
				sql = "SELECT max(s.top_depth) as maxtop,max(s.base_depth) as maxbot,min(s.base_depth) as minbot," +
						"min(s.top_depth) as mintop FROM " +
						sbdb.DBTableName("samples") + " s," + sbdb.DBTableName("IGD_ENV") +
						" b WHERE s.well_id=" + wellID + " AND s.samp_id=b.top_id AND s.well_id=b.well_id AND interp_id=" + interpID;
				break;
			case 16:
				for (WellEvent event : events) {
					depths.add((event.getSample()).getDepth());
				}
				sql = "SELECT max(s.top_depth) as maxtop,max(s.base_depth) as maxbot,min(s.base_depth) as minbot," +
						"min(s.top_depth) as mintop FROM "
						+ sbdb.DBTableName("samples") + " s," + sbdb.DBTableName("EVENTS") +
						" b WHERE s.well_id=" + wellID + " AND s.samp_id=b.samp_id AND s.well_id=b.well_id AND interp_id=" + interpID;
				break;
			case 17:
				if (loc != null) {
					depths.add(loc.getTopDepth());
					depths.add(loc.getBaseDepth());
				}
				sql = "SELECT min(depth) as mintop,max(depth) as maxbot FROM " + sbdb.DBTableName("LOCNODE") +
						" WHERE well_id=" + wellID + " AND interp_id=" + interpID;
				// The location query returns only mintop and maxbot, so the range helper is told
				// to expect two depths instead of four.
				fourDepths = false;
				break;
			case 18:
				// Only key 0 is counted, which matches the igd_type=0 filter in the query below.
				if (intcoms.get(0) != null) {
					for (Intcom intcom : intcoms.get(0)) {
						depths.add(intcom.getTopDepth());
						depths.add(intcom.getBaseDepth());
					}
				}
				sql = "SELECT max(top_depth) as maxtop,max(base_depth) as maxbot," +
						"min(base_depth) as minbot,min(top_depth) as mintop FROM " +
						sbdb.DBTableName("INTCMMNTS") +
						" WHERE well_id=" + wellID + " AND interp_id=" + interpID + " AND igd_type=0";
				break;
			case 27:
				for (Fault fault : getFaults()) {
					depths.add((fault.getSample()).getDepth());
				}
				sql = "SELECT max(s.top_depth) as maxtop,max(s.base_depth) as maxbot,min(s.base_depth) as minbot," +
						"min(s.top_depth) as mintop FROM " +
						sbdb.DBTableName("samples") + " s," + sbdb.DBTableName("FAULTS") +
						" b WHERE s.well_id=" + wellID + " AND s.samp_id=b.samp_id AND s.well_id=b.well_id AND interp_id=" + interpID;
				break;
			// No loaded objects are collected for this type, so the range comes from the database
			// query alone.
			case 29:
				sql = "SELECT max(s.top_depth) as maxtop,max(s.base_depth) as maxbot,min(s.base_depth) as minbot," +
						"min(s.top_depth) as mintop FROM " +
						sbdb.DBTableName("samples") + " s," + sbdb.DBTableName("SBSSR") +
						" b WHERE s.well_id=" + wellID + " AND s.samp_id=b.samp_id AND s.well_id=b.well_id AND interp_id=" + interpID;
				break;
			default:
				throw new SBException("No status for data type: " + dType);
		}
		if (sql != null) {
			Well.refreshRange(sbdb, monitor, depths, fourDepths, sql);
		}

		// No data found leaves the range at its sentinel values
		if (monitor.getDepthFrom() > 99990.0 &&
				monitor.getDepthTo() < -99990.0) {
			monitor.setDepthFrom(0.0);
			monitor.setDepthTo(0.0);
			monitor.setHasData(false);
		}
	}

	/**
	 * Adds to igdSchemes and envSchemes each scheme used by the loaded zones or environment
	 * intervals that is not already in them, matched by ID. Scheme IDs of 0 or below are skipped.
	 */
	void getIGDschemes(List dataTypes, List igdSchemes, List envSchemes) throws SBException, SQLException {

		for (Object dataType : dataTypes) {
			int columnType = (Integer) dataType;
			switch (columnType) {
				case 10:
				case 11:
				case 12:
				case 13:
					List igdList = getIGDList(IGDInterval.dType2IGDtype(columnType), 0);

					for (Object o : igdList) {
						IGDIntervalZone zone = (IGDIntervalZone) o;
						if (zone.getSchID() > 0) {
							boolean found = false;
							for (Object igdScheme : igdSchemes) {
								IGDScheme scheme = (IGDScheme) igdScheme;
								if (scheme.getSchID() == zone.getSchID()) {
									found = true;
									break;
								}
							}
							if (!found) {
								try {
									igdSchemes.add(new IGDScheme(sbdb, zone.getSchID()));
								} catch (SBException sb) {
									sb.printStackTrace();
									throw new SBException("Zone: " + zone + ", " + sb.getMessage());
								}
							}
						}
					}
					break;
				case 15:
					for (Object objEnv : envs) {
						IGDIntervalEnv env = (IGDIntervalEnv) objEnv;
						if (env.getSchID() > 0) {
							boolean found = false;
							for (EnvScheme scheme : (List<EnvScheme>) envSchemes) {
								if (scheme.getID() == env.getSchID()) {
									found = true;
									break;
								}
							}
							if (!found) {
								envSchemes.add(new EnvScheme(sbdb, env.getSchID()));
							}
						}
					}
					break;
			}
		}
	}

	/**
	 * Drops the cached objects of one data type from memory. Unloading a zone type or environment
	 * intervals also drops the interval comments for that IGD type (5 for environment), while type
	 * 18 drops all interval comments.
	 */
	void unloadData(int dType) throws SBException {
		InterpList interpList = getInterpListWithDataType(dType);
		if (interpList != null) {
			interpList.unload(Discipline.getDisc(SBdb.dt2discID(dType)));
		}

		switch (dType) {
			case 3:
			case 5:
			case 7:
			case 9:
				Discipline disc = Discipline.getDisc(SBdb.dt2discID(dType));
				for (Iterator<Biocom> it = comments.iterator(); it.hasNext(); ) {
					Biocom biocom = it.next();
					if (biocom.getDiscipline() == disc) {
						it.remove();
					}
				}
				break;
			case 10:
			case 11:
			case 12:
				List<IGDIntervalZone> list = getIGDList(IGDInterval.dType2IGDtype(dType));
				if (list != null) {
					list.clear();
				}
				if (intcoms.get(IGDInterval.dType2IGDtype(dType)) != null) {
					intcoms.remove(IGDInterval.dType2IGDtype(dType));
				}
				break;
			case 15:
				envs.clear();
				if (intcoms.get(5) != null) {
					intcoms.remove(5);
				}
				break;
			case 16:
				synchronized (events) {
					events.clear();
				}
				break;
			case 17:
				loc = null;
				break;
			case 18:
				intcoms.clear();
				break;
			case 27:
			case 14:
				break;
		}
	}

	/**
	 * The overlap check runs before the write permission check, so an overlapping comment fails
	 * even offline. When connected, the comment is built with well and interpretation IDs;
	 * offline, without them.
	 */
	public Intcom addIntcom(Well well, Intcom.Builder builder) throws InvalidFieldException, SQLException, SBException {
		checkOverlap(builder, null);
		Intcom intcom;
		if (sbdb.isConnected()) {
			if (!well.canWrite(sbdb, null)) {
				throw new SBException(well.getDeniedReason(sbdb, "add interval comment", "well", true));
			}
			intcom = builder.build(well.getWellID(), interpID);
		} else {
			intcom = builder.build();
		}
		insert(intcom);
		setChanged();
		return intcom;
	}



}
