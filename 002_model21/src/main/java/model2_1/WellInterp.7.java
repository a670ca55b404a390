package model2_1;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import model2_1.api.Discipline;
import model2_1.wellinterp.FaultList;
import model2_1.wellinterp.InterpList;
import model2_1.wellinterp.InterpListObserver;
import model2_1.wellinterp.SQPickList;

import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.status.DTMonitor;

@SuppressWarnings({"rawtypes", "unchecked"})
public class WellInterp extends SBObservable implements InterpListObserver {

	// Returns true as soon as any selected data type refers to the sample as a top or base sample.
	// ID 0 means no sample and is never in use.
	boolean sampleIsUsed(int sampOrDonorID, Set dataTypes) throws SBException {
		if (sampOrDonorID == 0)
			return false;

		Iterator it = dataTypes.iterator();
		while (it.hasNext()) {
			int columnType = (Integer) it.next();

			switch (columnType) {
				case 3 :
				case 5 :
				case 7 :
				case 9 :
					// Data types 3, 5, 7 and 9 map to a discipline and are matched against the
					// biostratigraphic comments of that discipline.
					if (sampleInComments(sampOrDonorID, SBdb.dt2discID(columnType)))
						return true;

					break;

				case 10 :
				case 11 :
				case 12 :
					if (sampleInIGD(sampOrDonorID, IGDInterval.dType2IGDtype(columnType)))
						return true;

					break;

				// Data type 15 covers environment intervals, which are not split by IGD type.
				case 15 :
					if (sampleInEnv(sampOrDonorID))
						return true;

					break;
			}
		}
		return false;
	}

	// Data types that have no case here are ignored, so nothing is written for them.
	void writeDEX(FileWriter out, char units, String eol, Set dataTypes) throws IOException, SBException, SQLException {
		Iterator en = dataTypes.iterator();
		while (en.hasNext()) {
			int columnType = (Integer) en.next();
			switch (columnType) {
				case 3 :
				case 5 :
				case 7 :
				case 9 :
					writeDEXComments(out, eol, SBdb.dt2discID(columnType));
					break;

				case 10 :
				case 11 :
				case 12 :
					writeDEXIGDIntervals(out, units, eol, IGDInterval.dType2IGDtype(columnType));
					break;

				case 15 :
					writeDEXEnvIntervals(out, units, eol);
					break;

			}
		}
	}

	// ############## WRITE XML #################
	/**
	 * Add here any info that belongs to a well interpretation, not the well itself.
	 * 
	 * @return userIDs of objects which were written to the XML file
	 */
	public LinkedList<Integer> writeXML(BufferedWriter out, char units, int ind, Set<Integer> dataTypes)
			throws IOException, SBException, SQLException {
		LinkedList<Integer> userIDs = new LinkedList<>();
		String indStrg = SB.getXMLIndent(ind);

		out.write(indStrg + "<WellInterpretationID>" + interpID + "</WellInterpretationID>\n");
		Iterator it = dataTypes.iterator();
		while (it.hasNext()) {
			int dataType = (Integer) it.next();
			InterpList interpList = getInterpListWithDataType(dataType);
			// A data type owned by an interp list is written only through that list; the switch
			// below handles the types that have no list.
			if (interpList != null) {
				userIDs.addAll(interpList.writeXML(out, ind, Discipline.getDisc(SBdb.dt2discID(dataType)), units));
			} else
				switch (dataType) {
					case 3 :
					case 5 :
					case 7 :
					case 9 : {
						userIDs.addAll(writeXMLComments(out, ind, SBdb.dt2discID(dataType), units));
						break;
					}
					case 12 :
					case 11 :
					case 10 : {
						userIDs.addAll(writeXMLIGDIntervals(out, units, ind, IGDInterval.dType2IGDtype(dataType)));
						break;
					}
					case 14 :
					case 27 : {
						// Types 14 and 27 belong to the SQPick and fault lists, so
						// getInterpListWithDataType should already have found a list for them.
						assert (false); // these data types are written through their interp lists
						break;
					}
					case 15 : {
						userIDs.addAll(writeXMLEnvIntervals(out, ind, units));
						break;
					}
					case 16 : {
						// Events are written while holding the list's lock, so nothing else that
						// synchronizes on it can change the list during the write.
						synchronized (events) {
							for (WellEvent event : events) {
								event.writeXML(out, ind, units);
							}
						}
						break;
					}
					case 17 : {
						writeXMLloc(out, ind, units);
						break;
					}
					case 18 : {
						writeXMLIntcom(out, ind, units);
						break;
					}
					// An unknown type is reported only when it is an interpretation data type;
					// other types are skipped silently.
					default : {
						if (SBdb.isInterpDataType(dataType))
							System.out.println("WellInterp.writeXML:Cannot write XML for data type: " + dataType);
					}
				}
		}
		return userIDs;
	}

	// ############## PARSE XML #################

	private static final Logger LOGGER = Logger.getLogger(WellInterp.class.getName());
	private final SBdb sbdb;
	private InterpHdr interp;
	final int interpID;
	private final HashMap<Integer, List<IGDIntervalZone>> zones = new HashMap<>();

	private final List<Biocom> comments;
	private final List<IGDIntervalEnv> envs;
	private final List<WellEvent> events;
	private LOC loc;

	private final HashMap<Integer, List<Intcom>> intcoms;

	private List<IGDHdr> headers = null;

	HashMap<Integer, IGDColMap> colMap = new HashMap<>();

	private final FaultList faultList;
	private final SQPickList sqpickList;

	private boolean loaded = false;

	WellInterp(SBdb db, WsWell well, Element xml, Set<Integer> dataTypes) throws java.sql.SQLException, SBException,
			ParseException {
		zones.put(3, new LinkedList<>());
		zones.put(2, new LinkedList<>());
		zones.put(4, new LinkedList<>());
		comments = new LinkedList<>();
		envs = new LinkedList<>();
		events = new LinkedList<>();
		intcoms = new HashMap<>();
		sbdb = db;

		String strg;
		if ((strg = xml.getChildTextNormalize("WellInterpretationID")) != null)
			interpID = Integer.parseInt(strg);
		else {
			// With assertions disabled, a missing ID is read as interpretation 0.
			assert false; // the interp ID should always be in the XML
			interpID = 0;
		}
		// An interpretation missing from the database is created with the ID and description taken
		// from the XML, so later rows can refer to it.
		interp = db.getInterp(interpID);
		if (interp == null)
			try {
				interp = db.addInterp(xml.getAttributeValue("Description"), interpID);
			} catch (InvalidFieldException ife) {
				throw new SBException("Unexpected InvalidFieldException: " + ife.getMessage(), ife);
			}

		// Both lists must exist before getInterpLists is used below, because every list returned
		// there is asked to parse the XML.
		sqpickList = new SQPickList(interpID, this);
		faultList = new FaultList(interpID, this);

		for (InterpList interpList : getInterpLists()) {
			interpList.parseXML(xml, sbdb, well, dataTypes);
		}
		// parse BiostratigraphicComments; comments without text are skipped
		Iterator it = xml.getContent(new ElementFilter("BiostratigraphicComment")).iterator();
		while (it.hasNext()) {
			Biocom biocom = Biocom.parse(db, well, (Element) it.next(), dataTypes);
			// A comment with null or empty text is dropped, so every stored comment has non-null
			// text.
			if (biocom.getText() != null && biocom.getText().length() > 0)
				comments.add(biocom);
		}

		// parse IGDIntervalZone
		it = xml.getContent(new ElementFilter("IGDInterval")).iterator();
		while (it.hasNext()) {
			IGDIntervalZone zone = new IGDIntervalZone(db, well, (Element) it.next());
			// Each parsed zone adds its data type to the caller's set, so the caller learns which
			// interval types this XML actually held.
			dataTypes.add(IGDInterval.igdType2dType(zone.getIGDType()));
			insertZone(zone);
		}

		// parse environment intervals
		it = xml.getContent(new ElementFilter("EnvironmentInterval")).iterator();
		while (it.hasNext()) {
			try {
				IGDIntervalEnv env = IGDIntervalEnv.parse(db, well, (Element) it.next());
				// The data type is added only after a successful parse; a bad environment interval
				// is logged and skipped without stopping the remaining intervals.
				dataTypes.add(15);
				insertEnv(env);
			} catch (IllegalStateException | SBException ex) {
				LOGGER.log(Level.WARNING,
						"Error parsing environment interval: " + well.getWellName() + "," + toString());
			}
		}

		// parse interval comment;
		// comment lists for multiple IGD also supported!
		it = xml.getContent(new ElementFilter("IntervalComment")).iterator();
		while (it.hasNext()) {
			Element element = (Element) it.next();
			Intcom intcom = new Intcom(db, element);
			dataTypes.add(18);
			// Called for its side effect, which is presumably to make sure a list exists for this
			// IGD type before insert adds to it.
			getIntcoms(intcom.getIGDType());
			insert(intcom);
		}

		// parse LOC
		Element el = xml.getChild("LOC");
		if (el != null) {
			loc = new LOC(db, el);
			dataTypes.add(17);
		}

		// parse Events
		it = xml.getContent(new ElementFilter("WellEvent")).iterator();
		while (it.hasNext()) {
			Element element = (Element) it.next();
			WellEvent.Builder eventBuilder = WellEvent.parse(db, well, element);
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
			// Comments whose text is only whitespace are left out of the XML even though they are
			// stored.
			if (comment.getDiscID() == discID && !comment.getText().trim().isEmpty())
				userIDs.addAll(comment.writeXML(out, indent, units));
		}
		return userIDs;
	}

	void writeXMLIntcom(BufferedWriter out, int indent, char units) throws IOException, SBException, SQLException {

		// Nothing is written unless a list exists under key 0; when it does, the lists under every
		// other key are written as well.
		if (intcoms.get(0) == null)
			return;
		for (int i : intcoms.keySet()) {
			for (Intcom intcom : intcoms.get(i)) {
				intcom.writeXML(out, indent, units);
			}
		}
	}

	void writeXMLloc(BufferedWriter out, int indent, char units) throws IOException, SBException, SQLException {
		if (loc == null)
			return;
		loc.writeXML(out, indent, units);
	}

	private boolean sampleInComments(int sampOrDonorID, char discID) throws SBException {
		for (Biocom comment : comments) {
			if (comment.getDiscID() == discID) {
				// Every comment of the queried discipline must have a top sample; a missing one
				// raises an error rather than counting as no match.
				if (comment.getTopSample() == null)
					throw new SBException("Sample null in comment : " + comment);
				if (comment.getTopSample().getSampID() == sampOrDonorID
						|| (comment.getBaseSample() != null && comment.getBaseSample().getSampID() == sampOrDonorID))
					return true;
			}
		}
		return false;
	}

	void writeDEXIGDIntervals(FileWriter out, char units, String eol, int igdType) throws IOException, SBException,
			SQLException {
		// Only the list under sub-key 0 of this IGD type is written.
		List<IGDIntervalZone> igd = getIGDList(igdType, 0);

		for (IGDIntervalZone zone : igd) {
			zone.writeDEX(out, eol, units, SB.df);
			out.write(eol);
		}
	}

	LinkedList<Integer> writeXMLIGDIntervals(BufferedWriter out, char units, int ind, int igdType) throws IOException,
			SBException, SQLException {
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

	LinkedList<Integer> writeXMLEnvIntervals(BufferedWriter out, int indent, char units) throws IOException,
			SBException, SQLException {
		LinkedList<Integer> userIDs = new LinkedList<>();
		for (IGDIntervalEnv env : envs) {
			userIDs.addAll(env.writeXML(out, indent, units));
		}
		return userIDs;
	}

	boolean sampleInIGD(int sampOrDonorID, int igdType) throws SBException {
		List<IGDIntervalZone> igd = getIGDList(igdType, 0);
		for (IGDIntervalZone zone : igd) {
			// The base sample may be null, in which case only the top sample is compared.
			if (zone.topSample.getSampID() == sampOrDonorID
					|| (zone.baseSample != null && zone.baseSample.getSampID() == sampOrDonorID))
				return true;
		}
		return false;
	}

	private boolean sampleInEnv(int sampOrDonorID) throws SBException {
		for (IGDIntervalEnv zone : envs) {
			if (zone.topSample.getSampID() == sampOrDonorID
					|| (zone.baseSample != null && zone.baseSample.getSampID() == sampOrDonorID))
				return true;
		}
		return false;
	}

	void refreshDataRange(int wellID, int dType, DTMonitor monitor) throws java.sql.SQLException, SBException {
		monitor.setStatus(DTMonitor.UNKNOWN);
		List<Double> depths = new ArrayList<>();
		String sql = null;
		boolean fourDepths = true;
		switch (dType) {
			case 3 :
			case 5 :
			case 7 :
			case 9 : {
				Discipline disc = Discipline.getDisc(SBdb.dt2discID(dType));
				for (Biocom biocom : comments)
					if (biocom.getDiscipline() == disc)
						depths.add(biocom.getSample().getDepth());
				sql = "SELECT max(s.top_depth) as maxtop,max(s.base_depth) as maxbot,min(s.base_depth) as minbot,min(s.top_depth) as mintop FROM "
						+ sbdb.DBTableName("samples")
						+ " s,"
						+ sbdb.DBTableName("BCMMNTS")
						+ " b WHERE s.well_id="
						+ wellID
						+ " AND s.samp_id=b.usamp_id AND s.well_id=b.well_id AND b.disc_id='"
						+ disc.getChar()
						+ "' AND interp_id=" + interpID;
				break;
			}
			case 10 :
			case 11 :
			case 12 : {
				int igdType = IGDInterval.dType2IGDtype(dType);
				for (IGDIntervalZone zone : getIGDList(igdType)) {
					depths.add(zone.getTopSample().getDepth());
					depths.add(zone.getBaseSample().getDepth());
				}
				sql = "SELECT max(s.top_depth) as maxtop,max(s.base_depth) as maxbot,min(s.base_depth) as minbot,min(s.top_depth) as mintop FROM "
						+ sbdb.DBTableName("samples")
						+ " s,"
						+ sbdb.DBTableName(igdType == 2 ? "IGD_LSTRAT" : "IGD")
						+ " i WHERE s.well_id="
						+ wellID
						+ " AND i.well_id="
						+ wellID
						+ " AND i.igd_type="
						+ igdType
						+ " AND (s.samp_id=i.top_id OR s.samp_id=i.base_id) AND interp_id=" + interpID;
				break;
			}
			case 14 : {
				for (SQPick pick : getSQPicks())
					depths.add(pick.getSample().getDepth());
				sql = "SELECT max(s.top_depth) as maxtop,max(s.base_depth) as maxbot,min(s.base_depth) as minbot,min(s.top_depth) as mintop FROM "
						+ sbdb.DBTableName("samples")
						+ " s,"
						+ sbdb.DBTableName("SQPICK")
						+ " b WHERE s.well_id="
						+ wellID
						+ " AND s.samp_id=b.samp_id AND s.well_id=b.well_id AND interp_id=" + interpID;
				break;
			}
			case 15 : {
				for (IGDIntervalEnv env : envs) {
					depths.add(env.getTopSample().getDepth());
					depths.add(env.getBaseSample().getDepth());
				}
				sql = "SELECT max(s.top_depth) as maxtop,max(s.base_depth) as maxbot,min(s.base_depth) as minbot,min(s.top_depth) as mintop FROM "
						+ sbdb.DBTableName("samples")
						+ " s,"
						+ sbdb.DBTableName("IGD_ENV")
						+ " b WHERE s.well_id="
						+ wellID
						+ " AND s.samp_id=b.top_id AND s.well_id=b.well_id AND interp_id=" + interpID;
				break;
			}
			case 16 : {
				for (WellEvent event : events)
					depths.add(event.getSample().getDepth());
				sql = "SELECT max(s.top_depth) as maxtop,max(s.base_depth) as maxbot,min(s.base_depth) as minbot,min(s.top_depth) as mintop FROM "
						+ sbdb.DBTableName("samples")
						+ " s,"
						+ sbdb.DBTableName("EVENTS")
						+ " b WHERE s.well_id="
						+ wellID
						+ " AND s.samp_id=b.samp_id AND s.well_id=b.well_id AND interp_id=" + interpID;
				break;
			}
			case 17 : {
				if (loc != null) {
					depths.add(loc.getTopDepth());
					depths.add(loc.getBaseDepth());
				}
				sql = "SELECT min(depth) as mintop,max(depth) as maxbot FROM " + sbdb.DBTableName("LOCNODE")
						+ " WHERE well_id=" + wellID + " AND interp_id=" + interpID;
				// LOCNODE has a single depth column, so the query returns only mintop and maxbot
				// and the range is refreshed from two values instead of four.
				fourDepths = false;
				break;
			}
			case 18 : {
				if (intcoms.get(0) != null) {
					for (Intcom intcom : intcoms.get(0)) {
						depths.add(intcom.getTopDepth());
						depths.add(intcom.getBaseDepth());

					}
				}

				// Only interval comments stored under IGD type 0 count toward this range, matching
				// the in-memory list read from intcoms.get(0).
				sql = "SELECT max(top_depth) as maxtop,max(base_depth) as maxbot,min(base_depth) as minbot,min(top_depth) as mintop FROM "
						+ sbdb.DBTableName("INTCMMNTS") + " WHERE well_id=" + wellID + " AND interp_id=" + interpID
						+ " AND igd_type=0";
				break;
			}
			case 27 : {
				for (Fault fault : getFaults())
					depths.add(fault.getSample().getDepth());
				sql = "SELECT max(s.top_depth) as maxtop,max(s.base_depth) as maxbot,min(s.base_depth) as minbot,min(s.top_depth) as mintop FROM "
						+ sbdb.DBTableName("samples")
						+ " s,"
						+ sbdb.DBTableName("FAULTS")
						+ " b WHERE s.well_id="
						+ wellID
						+ " AND s.samp_id=b.samp_id AND s.well_id=b.well_id AND interp_id=" + interpID;
				break;
			}
			case 29 : {
				sql = "SELECT max(s.top_depth) as maxtop,max(s.base_depth) as maxbot,min(s.base_depth) as minbot,min(s.top_depth) as mintop FROM "
						+ sbdb.DBTableName("samples")
						+ " s,"
						+ sbdb.DBTableName("SBSSR")
						+ " b WHERE s.well_id="
						+ wellID
						+ " AND s.samp_id=b.samp_id AND s.well_id=b.well_id AND interp_id=" + interpID;
				break;
			}
			default :
				throw new SBException("No status for data type: " + dType);

		}
		// Every case that does not throw assigns sql, so this test only guards the call; for data
		// type 29 the in-memory depth list stays empty and the range comes from the query alone.
		if (sql != null) {
			Well.refreshRange(sbdb, monitor, depths, fourDepths, sql);
		}

		// no data found: the range was left at its sentinel values
		if (monitor.getDepthFrom() > 99990.0 && monitor.getDepthTo() < -99990.0) {
			monitor.setDepthFrom(0d);
			monitor.setDepthTo(0d);
			monitor.setHasData(false);
		}

	}

	// Adds each scheme used by the zones or environment intervals of the given data types to
	// igdSchemes or envSchemes. A scheme that is already in the list is not added again, and
	// scheme ID 0 or below means the zone has no scheme.
	void getIGDschemes(List dataTypes, List igdSchemes, List envSchemes) throws SBException, java.sql.SQLException {
		Iterator dtIt = dataTypes.iterator();
		while (dtIt.hasNext()) {
			int columnType = (Integer) dtIt.next();
			switch (columnType) {
				case 10 :
				case 11 :
				case 12 :
				// Data type 13 also selects IGD zones here, though the other methods in this class
				// do not handle it.
				case 13 : {
					List igdList = getIGDList(IGDInterval.dType2IGDtype(columnType), 0);
					Iterator it = igdList.iterator();
					while (it.hasNext()) {
						IGDIntervalZone zone = (IGDIntervalZone) it.next();
						if (zone.getSchID() > 0) {
							Iterator sch = igdSchemes.iterator();
							boolean found = false;
							while (sch.hasNext()) {
								IGDScheme scheme = (IGDScheme) sch.next();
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
				}
				case 15 : {
					Iterator it = envs.iterator();
					while (it.hasNext()) {
						IGDIntervalEnv env = (IGDIntervalEnv) it.next();
						if (env.getSchID() > 0) {
							Iterator sch = envSchemes.iterator();
							boolean found = false;
							while (sch.hasNext()) {
								EnvScheme scheme = (EnvScheme) sch.next();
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
	}

}
