package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.event.DictionaryEvent;
import com.valdetix.model3.scheme.StratigraphicUnitService;
import com.valdetix.model3.user.UserService;
import com.valdetix.model3.ws.SBdm;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Observer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import model3.project.Project;
import util.InvalidFieldException;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;

public class SBdb extends SBObservable implements SBdm, Observer, ConnectionProvider, UserService, StratigraphicUnitService {

	// databaseID, and table access
	private NextControl nextControl;
	
	boolean showArchivedSchemes = false;  // if true, show archived schemes
	
	private final TaxaMap taxa;
	private final EventDictionary events;
	private SynSch synSch;

	private HashMap<Integer, EnvScheme> envSchemes = null;
	private HashMap<Integer, IGDScheme> chronoSchemes = null;
	private HashMap<Integer, IGDScheme> lstratSchemes = null;
	private HashMap<Integer, IGDScheme> sequenceSchemes = null;
	private HashMap<Integer, IGDScheme> biozoneSchemes = null;
	private HashMap<Integer, IGDScheme> magnetoSchemes = null;

	private HashMap<Integer, CompositeStandard> compositeStandards = null;
	
	public IGDScheme addIGDScheme(final IGDScheme scheme) throws SQLException, SBException {
		// Only positive IDs are accepted, since IDs key the per-type maps and workspace IDs are
		// counted from 1 upward.
		if (scheme.getSchID() <= 0)
			throw new IllegalArgumentException("Attempt to add scheme with ID " + scheme.getSchID());
		
		// make sure the schemes of this type are loaded
		getIGDSchemes(scheme.getIGDType(), true);
		
		// Only types 2, 3, 4, 10 and 26 have a map; any other type is rejected so a scheme is
		// never silently dropped.
		switch (scheme.getIGDType()) {
		case 2: // lithostrat
			lstratSchemes.put(scheme.getID(), scheme);
			break;
		case 3: // chronostrat
			chronoSchemes.put(scheme.getID(), scheme);
			break;
		case 4: // biozone
			biozoneSchemes.put(scheme.getID(), scheme);
			break;
		case 10: // sequence
			sequenceSchemes.put(scheme.getID(), scheme);
			break;
		case 26: // magneto
			magnetoSchemes.put(scheme.getID(), scheme);
			break;
		default:
			throw new SBException("Cannot add new scheme '" + scheme.toString() + "', unknown IGD type: " + scheme.getIGDType());
		}

		// Observers are notified with the added scheme itself as the argument.
		setChanged();
		notifyObservers(scheme);
		
		return scheme;
	}
	
	/**
	 * Add a new (unsynchronized)<b>IGDScheme</b> to the database.  This is legal only in a disconnected database.
	 * The new ID for the scheme will be unique, and based on the currently highest SchID in use in this Database.
	 * @param igdType
	 * @param name
	 * @param comments
	 * @return
	 * @throws IllegalStateException if there is a database connection.  This method can only be called in a disconnected
	 * database.
	 * @throws SBException
	 */
	public IGDScheme addIGDScheme(final int igdType, final String name, final  String comments) throws SQLException, SBException  {
		if (isConnected())
			throw new IllegalStateException("Attempt to add workspace scheme to a connected database.");
		
		// New workspace IDs start at 1 and run one past the highest ID across all scheme types, so
		// IDs stay unique over every type, not only the type being added. Example: highest chrono
		// ID 7 and highest biozone ID 12 give 13.
		int schID = 1;
		schID = findMaxID(schID, chronoSchemes);
		schID = findMaxID(schID, lstratSchemes);
		schID = findMaxID(schID, biozoneSchemes);
		schID = findMaxID(schID, sequenceSchemes);
		schID = findMaxID(schID, magnetoSchemes);
		// Biozone schemes (type 4) get the MICRO discipline and sequence schemes (type 10) the
		// DEPOSITIONAL sequence type; every other type gets null for both.
		IGDScheme scheme = new IGDScheme(this, igdType, name, comments, igdType
				== 4 ? Discipline.MICRO : null, igdType == 10 ? IGDScheme.SequenceType.DEPOSITIONAL
						: null, 0);
		scheme.setSchID(schID);
		
		// Schemes are added through the ID-checked overload, so an unknown igdType is rejected
		// there with an SBException after the scheme object has been built.
		addIGDScheme(scheme);
		
		return scheme;
	}


	public Collection<SynonymScheme> getSynSchemes() throws SQLException {
		if (synSch == null) {
			synSch = SynSch.initSchemeHeaders(this);
		}

		return synSch.values();
	}
	
	public SynonymScheme getSynSch(int schID) throws SQLException {
		if (synSch == null) {
			synSch = SynSch.initSchemeHeaders(this);
		}
		
		return synSch.get(schID);
	}
	
	/**************************************************************************************************
	 * SBEvent-related
	 */
	
	@Override
	public boolean hasEvents() {
		return events.hasEvents();
	}
	
	@Override
	public SBEvent getSBEvent(int ev_id) throws SQLException {
		return events.getEvent(ev_id);
	}
	
	@Override
	public SBEvent getSBEvent(DictionaryEvent parameters) throws SQLException {
		return getSBEvent(parameters, false);
	}

	
	@Override
	public SBEvent getSBEvent(DictionaryEvent parameters, boolean asymmetricTypes) throws SQLException {
		return events.findEvent(parameters, asymmetricTypes);
	}

	@Override
	public SBEvent getSBEvent(String evName) throws SQLException {
		return events.findEvent(evName);
	}

	/**
	 * Only returns the event if it is a generate event
	 * @param spec_id
	 * @return
	 * @throws SQLException
	 */
	public SBEvent getSBEventGenerate(int spec_id) throws SQLException {
		SBEvent event = events.getEvent(spec_id);
		if (event == null || !event.isGenerate())
			return null;
		return event;
	}
	
	public List<SBEvent> getSBEvents(int spec_id) throws SQLException {
		try {
			// The overload with synonym scheme 0 never reaches the preferred-term lookup.
			return getSBEvents(spec_id, 0);
		} catch (SBException e) {
			throw new IllegalStateException("This should never be thrown", e);
		}
	}
	
	@Override
	public List<SBEvent> getSBEvents(int spec_id, int synsch_id) throws SQLException, SBException {

		// With a synonym scheme, events of the preferred term come first, followed by the taxon's
		// own events; with no preferred term only the taxon's own events are returned.
		if (synsch_id > 0) {
			Taxon preferred = getPreferredTerm(synsch_id, spec_id);

			if (preferred != null) {
				List<SBEvent> list = new ArrayList<SBEvent>();
				list.addAll(events.getEvents(preferred.getSpecID()));
				list.addAll(events.getEvents(spec_id));
				return list;
			} 
		} 

		return events.getEvents(spec_id);
	}
	
	@Override
	public List<SBEvent> getSBEvents(boolean loadAll) throws SQLException {
		return getSBEvents(loadAll, null);
	}
	
	public List<SBEvent> getSBEvents(boolean loadAll, Project project) throws SQLException {
		// loading all events can take time and memory, and should not be
		// done lightly
		if (loadAll && isConnected()) 
			events.loadAll(project != null ? project.getID() : 0);
		return events.getEvents(project != null, project != null ? project.getID() : 0);
	}
	
	public SBEvent addSBEvent(SBEvent.Builder builder) throws SQLException, SBPermissionException {
		return events.addEvent(builder);
	}
	
	public SBEvent addSBEvent(SBEvent.Builder builder, int evID) throws SQLException {
		return events.addEvent(builder, evID);
	}
	
	
	public SBEvent addSBEvent(SBEvent.Builder builder, String taxonName) throws SQLException, SBPermissionException {
		// A builder that already has a taxon keeps it; a null or empty taxonName leaves the taxon
		// unset.
		if (builder.getTaxon() == null) {
			if (taxonName != null && !taxonName.isEmpty()) 
				builder.taxon(taxa.getTaxonFromName(taxonName));
		}
		return addSBEvent(builder);
	}
	
	public void updateSBEventName(SBEvent event, String name)
			throws SQLException, SBException, SBPermissionException {
		assert(events.getEvent(event.getEvID()) == event);
		event.updateName(name);
		event.notifyObservers();
	}
	
	
	public void updateSBEvent(SBEvent event, SBEvent.Builder builder) throws SQLException, SBEvent.GenerateUniqueException, SBPermissionException {
		events.updateEvent(event.getEvID(), builder);
	}

	public EnvScheme getEnvScheme(int schID)  throws SQLException {

		// A disconnected database starts with an empty map, which is never reloaded once created.
		if (envSchemes == null) {
			envSchemes = new HashMap<>();

			if (isConnected())
				EnvScheme.loadAll(this, envSchemes);
		}

		return envSchemes.get(schID);
	}

	public EnvScheme getEnvScheme(String schemeName)  throws SQLException, SBException {

		if (envSchemes == null) {
			envSchemes = new HashMap<>();

			if (isConnected())
				EnvScheme.loadAll(this, envSchemes);
		}

		for (Iterator<EnvScheme> iter = envSchemes.values().iterator(); iter.hasNext(); ) {
			EnvScheme scheme = iter.next();
			// Unlike composite names, env scheme names are matched case-sensitively.
			if (scheme.getName().equals(schemeName))
				return scheme;
		}
		return null;
	}

	/**************************************************************************************************
	 * Composite standard-related
	 */

	public List<CompositeStandard> getCompositeStandards() throws SQLException {
		return getCompositeStandards(showArchivedSchemes);
	}
	
	public List<CompositeStandard> getCompositeStandards(CompositeStandard mustBeIncluded) throws SQLException {
		// Archived composites are listed when they are shown, or when mustBeIncluded is itself
		// archived, so a selected archived standard stays in the list.
		return getCompositeStandards(mustBeIncluded  != null && mustBeIncluded.isArchived() ? true : showArchivedSchemes);
	}

	public List<CompositeStandard> getAllCompositeStandards() throws SQLException {
		return getCompositeStandards(true); // get all, archived or not
	}
	
	private List<CompositeStandard> getCompositeStandards(final boolean includeArchived) throws SQLException {
		initComposites();
		// The result is sorted by the composites' natural order and returned as a new list each
		// call.
		return compositeStandards.values().stream()
				.filter(std -> std.isArchived() ? includeArchived : true)
				.sorted()
				.collect(Collectors.toCollection(LinkedList::new));
	}
	
	private void initComposites() throws SQLException {
		if (compositeStandards != null)
			return;
		
		compositeStandards = new HashMap<>();
		
		if (!isConnected()) 
			return;

		List<CompositeStandard> stds = CompositeStandard.loadAll(this);
		for (Iterator<CompositeStandard> iter = stds.iterator(); iter.hasNext(); )
			putComposite(iter.next());
	}
	
	/** put composite standard into Database, throwing if a different one is already present with the same ID */
	private void putComposite(CompositeStandard std) {
		if (std.getStdID() <= 0)
			throw new IllegalArgumentException("Attempt to put composite with ID: " + std.getStdID());

		synchronized(compositeStandards) {
			// Putting the same instance twice is allowed; only a different instance under an
			// existing ID is an error, and by then the map already holds the new one.
			CompositeStandard orig = compositeStandards.put(std.getStdID(), std);
			if (orig != null && orig != std)
				throw new IllegalStateException("New composite '" + std + "' replaced old '" + orig + "', ID: " 
						+ std.getStdID());
		}
	}
	
	/** add a composite standard to this database and mark it as changed */
	public CompositeStandard addCompositeStandard(String name, double minAge, double maxAge, final double topCSU, final double baseCSU, 
			boolean ageScale, final List<CompositeStandardEvent.Builder> builders, final Audit audit, final int parentSchID, 
			final CompositeStandard parentCmpStd)
					throws SQLException, InvalidFieldException, SBPermissionException {
		int stdID;
		// Connected databases take the next ID from the CMPSTD control table; disconnected ones
		// count past the highest cached ID.
		if (isConnected())
			stdID = nextControl("CMPSTD", "STD_ID");
		else 
			stdID = nextStdID();

		// check if the CompositeStandard to be added already exists
		initComposites();
		// Names are unique regardless of case, so "Std A" and "std a" cannot both exist. The ID
		// has already been drawn before this check, so a rejected name still uses one up when
		// connected.
		for (Iterator<CompositeStandard> i = compositeStandards.values().iterator(); i.hasNext();) {
			CompositeStandard std = i.next();
			if (std.getName().equalsIgnoreCase(name))
				throw new InvalidFieldException("Composite Standard to be added already exists in model");
		}
		
		CompositeStandard cmpStd = new CompositeStandard(this, stdID, name, minAge, maxAge, topCSU, baseCSU, 
				ageScale, builders, audit, parentSchID, parentCmpStd);
		putComposite(cmpStd);
		// The database is marked changed, but observers are not notified here; callers that need a
		// notification send it themselves.
		setChanged();
		return cmpStd;
	}

	public CompositeStandard getCompositeStandard(int stdID) throws SQLException {
		initComposites();
		
		synchronized(compositeStandards) {
			// A composite missing from the cache is loaded on demand when connected; a load with a
			// null or empty name is not cached, so null is returned for an unknown ID.
			if (compositeStandards.get(stdID) == null && isConnected()) {
				try {
					CompositeStandard cmpStd = CompositeStandard.load(this, stdID, null);
					if (cmpStd.getName() != null && !cmpStd.getName().isEmpty())
						compositeStandards.put(stdID, cmpStd);
				} catch (SBException se){
					se.printStackTrace();
				}		
			}
			return compositeStandards.get(stdID);	
		}
		
	}
	
	public CompositeStandard getCompositeStandard(String name) throws SQLException {
		
		initComposites();
		
		for (Iterator<CompositeStandard> iter = compositeStandards.values().iterator(); iter.hasNext(); ) {
			CompositeStandard std = iter.next();
			if (std.getName().equalsIgnoreCase(name))
				return std;
		}
		return null;
	}
	
	/**
	 * Make a re-calibrated version of an existing CompositeStandard, and add it as new to the database. 
	 * The event ages are recalibrated from the age scale of chronoOld to that of chronoNew.
	 * @param original
	 * @param chronoOld
	 * @param chronoNew
	 * @param newName
	 * @return
	 * @throws SQLException
	 * @throws InvalidFieldException 
	 */
	public CompositeStandard recalibrateComposite(CompositeStandard original, IGDScheme chronoOld, 
			IGDScheme chronoNew, String newName) throws SQLException, InvalidFieldException, SBPermissionException {
		
		original.loadEvents();
		LinkedList<CompositeStandardEvent.Builder> cmpEvents = new LinkedList<CompositeStandardEvent.Builder>();
		
		for (CompositeStandardEvent event: original.getEvents(false)) {
			CompositeStandardEvent.Builder b = CompositeStandardEvent.Builder.copyOf(event).event(event.getEvent());
			// Each event's CSU is converted from the old chrono scheme's age scale to the new one;
			// the copy's parent scheme becomes the new chrono scheme.
			b.csu(chronoNew.getRecalibratedAge(chronoOld, event.getCSU()));
			cmpEvents.add(b);
		}
		
		CompositeStandard copy = addCompositeStandard(newName, original.getMinAge(), original.getMaxAge(),  
				original.getTopCSU(), original.getBaseCSU(), original.isAgeScale(), cmpEvents, null,
				chronoNew.getID(), original.getParentCmpStd());
		// The recalibrated copy is committed immediately rather than left as a pending change.
		commit();
		return copy;
		
	}
	
	/** 
	 * Copy the CompositeStandard std from another model into this disconnected workspace,
	 * unless a composite with the same ID is already present.
	 */
	public CompositeStandard fillCompositeStandard(CompositeStandard std) throws SQLException, SBException {
		if (isConnected()) 
			throw new IllegalStateException("Attempt to fill composite to connected workspace");
		if (std.getDatabase() == this)
			throw new IllegalArgumentException("Attempt to copy composite within same model");		

		// reuse the composite with the same ID, if any
		initComposites();
		// Composites are matched by ID, not name, so a workspace composite with the same ID is
		// returned even when its contents differ.
		CompositeStandard wsStd = getCompositeStandard(std.getStdID());
		if (wsStd == null) 
			putComposite(wsStd = new CompositeStandard(this, std));

		return wsStd;
	}
	
	/** 
	 * Make a copy of the compositeStandard <b>std</b> and put into database with name <b>name</b>.
	 */
	public CompositeStandard copyCompositeStandard(CompositeStandard std, String name) 
			throws InvalidFieldException, SQLException, SBPermissionException {
		if (std.getDatabase() != this)
			throw new IllegalStateException("Attempt to copy compositeStandard to a different model");
		
		initComposites();
		// Name uniqueness here is case-insensitive as well, matching the lookup by name.
		if (getCompositeStandard(name) != null)
			throw new InvalidFieldException("A composite with this name already exists");
		
		LinkedList<CompositeStandardEvent.Builder> cmpEvents = new LinkedList<CompositeStandardEvent.Builder>();
		std.loadEvents();
	
		// add the events that are inherited from previous composites
		for (CompositeStandardEvent event: std.getEvents(false))
			cmpEvents.add(CompositeStandardEvent.Builder.copyOf(event).event(event.getEvent()));
		
		// add the events from this composite
		for (CompositeStandardEvent.Builder b: std.getEventsNotInherited())
			cmpEvents.add(b);
		
		CompositeStandard copy = addCompositeStandard(name, std.getMinAge(), std.getMaxAge(),  
				std.getTopCSU(), std.getBaseCSU(), std.isAgeScale(), cmpEvents, 
				null, std.getParentSchID(), std.getParentCmpStd());
		
		commit();
		
		setChanged();
		notifyObservers(copy);
		
		return copy;
	}
	

	/**
	 * Only valid in a disconnected database, where the cache holds every composite; a connected
	 * database takes the ID from the control table instead. Example: IDs 1, 4 and 9 give 10; an
	 * empty cache gives 1.
	 */
	private int nextStdID() {
		if (isConnected())
			throw new IllegalStateException("Attempt to get next composite standard ID in connected database");
		try {
			// A SQLException is ignored here because a disconnected database never queries, so
			// initComposites only creates the empty map.
			initComposites();
		} catch (SQLException se) {
		}
		
		int maxID = 1;
		for (Iterator<CompositeStandard> iter = compositeStandards.values().iterator(); iter.hasNext(); ) {
			CompositeStandard std = iter.next();
			if (std.getStdID() >= maxID)
				maxID = std.getStdID() + 1;
		}
		return maxID;
	}

	void refreshCompositeStandards(Connection conn) throws SQLException, SBException {
		// Nothing is refreshed until composites have been loaded once; an unloaded cache fills
		// from the database on first access anyway.
		if (compositeStandards == null)
			return;
		
		synchronized(compositeStandards) {
			try (Statement stmt = conn.createStatement()) {
				String sql = "SELECT std_id,updated FROM " + DBTableName("CMPSTD");
				ResultSet rs = stmt.executeQuery(modQuery(sql));
				CompositeStandard notifier = null;
				HashSet<Integer> keys = new HashSet<Integer>();
				while (rs.next()) {
					int key = rs.getInt("std_id");
					keys.add(key);
					Date time = rs.getTimestamp("updated");
					boolean found = false;
					for (Iterator<CompositeStandard> iter = compositeStandards.values().iterator(); 
							iter.hasNext(); ) {
						CompositeStandard c = iter.next();
						if (c.getStdID() == key) {
							found = true;
							// A null "updated" timestamp never triggers a reload, so such a row
							// keeps whatever version is already cached.
							if (time != null && time.after(c.getAudit().updated)) {
								// we have a newer version in the database
								CompositeStandard.load(this, key, c);
								// A second statement is used because stmt still has the open
								// ResultSet being iterated; running another query on stmt would
								// close rs.
								Statement stmt2 = conn.createStatement();
								c.refresh(stmt2); // refresh events
								stmt2.close();
								notifier = c;
							}
							break;
						}
					}
					if (!found) {
						notifier = CompositeStandard.load(this, key, null);
						compositeStandards.put(key, notifier);
					}
				}
				
				// remove composites that no longer exist, refresh the others
				if (keys.size() < compositeStandards.size()) 
					for (Iterator<CompositeStandard> iter = compositeStandards.values().iterator(); iter.hasNext(); ) {
						CompositeStandard c = iter.next();

						if (!keys.contains(c.getStdID())) {
							iter.remove();
							notifier = c;
						} else {
							c.refresh(stmt);
						}
					}
				
				// Observers get one notification per refresh, carrying only the last composite
				// that was loaded, changed or removed.
				if (notifier != null) {
					setChanged();
					notifyObservers(notifier);
				}
			}
		}
	}
	
	/**
	 * refresh the events from the database
	 * @param conn
	 */
	private void refreshEvents(Connection conn) throws SQLException, SBException {
		events.refreshEvents(conn);
	}
	
	private void refreshTaxa(Connection conn) throws SQLException, SBException {
		taxa.refreshTaxa(conn);
	}


	public Collection<IGDScheme> getMagnetoSchemes() throws SQLException {

		if (magnetoSchemes == null) {

			loadMagnetoSchemes();
		}

		ArrayList<IGDScheme> list = new ArrayList<>(magnetoSchemes.values());
		Collections.sort(list);

		return list;
	}

	
	/** returns biozone, chrono, litho, magneto or sequence schemes of that type */
	public List<IGDScheme> getIGDSchemes(DataType dataType) throws SQLException {
		int igdType;
		switch (dataType) {
		case BIOZONE: igdType = 4; break;
		case CHRONOSTRAT: igdType = 3; break;
		case LITHOSTRAT: igdType = 2; break;
		case MAGNETOSTRAT: igdType = 26; break;
		case SEQUENCE: igdType = 10; break;
		default:
			throw new IllegalArgumentException("Cannot get schemes with data type: " + dataType);
		}
		return getIGDSchemes(igdType);
	}
	
	/** return a list of all igdSchemes of the given type; archived ones are included if they are shown 
	 * or if any scheme in mustBeIncluded is archived
	 */
	public List<IGDScheme> getIGDSchemes(final int igdType, final Collection<IGDScheme> mustBeIncluded) throws SQLException {
		// Archived schemes of this type are all included when any one of mustBeIncluded is
		// archived.
		return getIGDSchemes(igdType, showArchivedSchemes || mustBeIncluded.stream().anyMatch(IGDScheme::isArchived));
	}
	
	/** return a list of all igdSchemes of the given type; archived ones are included if they are shown 
	 * or if mustBeIncluded is archived */
	public List<IGDScheme> getIGDSchemes(final int igdType, final IGDScheme mustBeIncluded) throws SQLException {
		return getIGDSchemes(igdType, mustBeIncluded != null ? List.of(mustBeIncluded) : Collections.emptyList());
	}

	/** 
	 * Includes archived schemes only if they are shown
	 */
	public List<IGDScheme> getIGDSchemes(final int igdType) throws SQLException {
		return getIGDSchemes(igdType, showArchivedSchemes);
	}

	/** return a list of all igdSchemes of the given type */
	public List<IGDScheme> getIGDSchemes(final int igdType, final boolean includeArchived) throws SQLException {
		// An unknown igdType leaves schemeMap null, so this returns null rather than an empty
		// list.
		HashMap<Integer, IGDScheme> schemeMap = null;
		switch(igdType) {
		case 2: // lithostrat
			if (lstratSchemes == null)
				loadLstratSchemes();
			schemeMap = lstratSchemes; 
			break;
		case 3: // chronostrat
			if (chronoSchemes == null) 
				loadChronoSchemes();
			schemeMap = chronoSchemes;
			break;
		case 4: // biozone
			if (biozoneSchemes == null)
				loadBiozoneSchemes();
			schemeMap = biozoneSchemes; 
			break;
		case 10: // sequence
			if (sequenceSchemes == null)
				loadSequenceSchemes();
			schemeMap = sequenceSchemes;
			break;
		case 26: // magneto
			if (magnetoSchemes == null)
				loadMagnetoSchemes();
			schemeMap = magnetoSchemes;
			break;
		}
		if (schemeMap != null) {
			Predicate<IGDScheme> archivedFilter = s -> s.isArchived() ?  includeArchived : true;
			return schemeMap.values().stream()
					.filter(archivedFilter)
					.collect(Collectors.toCollection(ArrayList::new));
		}
		return null;
		
	}

	// chrono, litho, biozone and sequence schemes, each type sorted
	public List<IGDScheme> getIGDSchemes() throws SQLException{
		// Magneto schemes (type 26) are deliberately not in this combined list; each type is
		// sorted separately, then appended in chrono, litho, biozone, sequence order.
		int igdTypes[] = { 3, 2, 4, 10 };
		List<IGDScheme> schemes = new ArrayList<>();
		for (int igdType: igdTypes) {
			List<IGDScheme> schemesOfType = getIGDSchemes(igdType, showArchivedSchemes);
			Collections.sort(schemesOfType); 
			schemes.addAll(schemesOfType);
		}

		return schemes;
	}
	
	public Collection<IGDScheme> getBiozoneSchemes(Discipline disc) throws SQLException {

		// Archived biozone schemes appear only when archived schemes are shown.
		List<IGDScheme> biozSchemes = getIGDSchemes(4);

		ListIterator<IGDScheme> it = biozSchemes.listIterator();
		while (it.hasNext()) {
			IGDScheme scheme = it.next();

			if (scheme.getDiscipline() != disc)
				it.remove();
		}
		return biozSchemes;
	}

	public IGDScheme getIGDScheme(int schID) throws SQLException {
		
		IGDScheme scheme = null;
		if (chronoSchemes == null)
			loadChronoSchemes();
		
		// Types are searched in a fixed order, and the first map holding this ID wins, since IDs
		// are meant to be unique across types.
		if (chronoSchemes != null && (scheme = chronoSchemes.get(schID)) != null)
			 return scheme;
		 
		if (lstratSchemes == null) 
			loadLstratSchemes();
		if (lstratSchemes != null && (scheme = lstratSchemes.get(schID)) != null)
			return scheme;
		
		if (biozoneSchemes == null) 
			loadBiozoneSchemes();
		if (biozoneSchemes != null && (scheme = biozoneSchemes.get(schID)) != null)
			return scheme;
		
		if (sequenceSchemes == null) 
			loadSequenceSchemes();
		if (sequenceSchemes != null && (scheme = sequenceSchemes.get(schID)) != null)
			return scheme;
		
		if (magnetoSchemes == null)
			loadMagnetoSchemes();
		if (magnetoSchemes.get(schID) != null)
			return magnetoSchemes.get(schID);
		
		return null;
	}
	
	public IGDScheme getIGDScheme(String name, int igdType) throws SQLException, SBException {
		Iterator<IGDScheme> it = null;
		switch (igdType) {
		case 2: // lithostrat
			if (lstratSchemes == null)
				loadLstratSchemes();
			it = lstratSchemes.values().iterator();
			break;
			
		case 3: // chronostrat
			if (chronoSchemes == null)
				loadChronoSchemes();

			it = chronoSchemes.values().iterator();
			break;
			
		case 4: // biozone
			if (biozoneSchemes == null)
				loadBiozoneSchemes();
			it = biozoneSchemes.values().iterator();
			break;

		case 10: // sequence
			if (sequenceSchemes == null)
				loadSequenceSchemes();
			it = sequenceSchemes.values().iterator();
			break;

		case 26: // magneto
			if (magnetoSchemes == null)
				loadMagnetoSchemes();
			it = magnetoSchemes.values().iterator();
			break;

		default:
			throw new SBException("Unknown IGD type in getIGDScheme: " + igdType);

		}

		while (it.hasNext()) {
			IGDScheme scheme = it.next();
			// Names are matched by toString() without regard to case.
			if (scheme.toString().equalsIgnoreCase(name))
				return scheme;
		}

		return null;
	}

	@Override
	public IGDScheme getIGDScheme(int schID, int igdType) throws SQLException, SBException {
		// Magneto schemes (type 26) and unknown types both return null here.
		switch (igdType) {
		case 2: // lithostrat
			if (lstratSchemes == null)
				loadLstratSchemes();
			return lstratSchemes.get(schID);
			
		case 3: // chronostrat
			if (chronoSchemes == null)
				loadChronoSchemes();
			return chronoSchemes.get(schID);
			
		case 4: // biozone
			if (biozoneSchemes == null)
				loadBiozoneSchemes();
			return biozoneSchemes.get(schID);

		case 10: // sequence
			if (sequenceSchemes == null)
				loadSequenceSchemes();
			return sequenceSchemes.get(schID);

		default:
			return null;
		}
	}
	
}
