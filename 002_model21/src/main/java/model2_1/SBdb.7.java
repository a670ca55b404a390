package model2_1;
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

import model2_1.api.Discipline;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;

public class SBdb extends SBObservable implements Observer {

	private NextControl nextControl;
	private final TaxaMap taxa;
	private final EventDictionary events;
	private final WellManager wells;
	private List<AbnScheme> abnSchemes = null;
	private HashMap<Integer, EnvScheme> envSchemes = null;

	private HashMap<Integer, IGDScheme> chronoSchemes = null;
	private HashMap<Integer, IGDScheme> lstratSchemes = null;
	private HashMap<Integer, IGDScheme> sequenceSchemes = null;
	private HashMap<Integer, IGDScheme> biozoneSchemes = null;
	private HashMap<Integer, IGDScheme> magnetoSchemes = null;

	private HashMap<Integer, CompositeStandard> compositeStandards = null;

	public LinkedList<TaxonWellImage> getTaxonImages(Taxon taxon) throws SQLException, SBException {
		LinkedList<TaxonWellImage> list = new LinkedList<>();
		if (this.isConnected()) {
			try (Statement stmt = getDatabase().createStatement()) {
				// Images attached to the taxon itself first, then those from taxon occurrences
				ResultSet rs;
				String sql = "SELECT image_set_id, type FROM " + DBTableName("TXIMAGE") + " WHERE spec_id="
						+ taxon.getSpecID() + " ORDER BY type DESC";
				rs = stmt.executeQuery(modQuery(sql));
				while (rs.next()) {
					int imageSetID = rs.getInt("image_set_id");
					TaxonWellImage item = new TaxonWellImage();
					item.well = null;
					item.sample = null;
					item.smpdtl = null;
					item.imageSet = new ImageSet(this, imageSetID);
					item.isType = (SB.getDBChar(rs, "type") == 'Y');
					list.add(item);
				}
				sql = "SELECT well_id,samp_id,analy_id,image_set_id FROM " + DBTableName("TAXONOCC")
						+ " WHERE spec_id=" + taxon.getSpecID() + " AND image_set_id IS NOT NULL";
				rs = stmt.executeQuery(modQuery(sql));
				while (rs.next()) {
					int wellID = rs.getInt("well_id");
					int sampID = rs.getInt("samp_id");
					int analyID = rs.getInt("analy_id");
					int imageSetID = rs.getInt("image_set_id");
					TaxonWellImage item = new TaxonWellImage();
					item.well = getWell(wellID);
					// Uses the well's loaded samples when present, so a second copy of the sample
					// is not loaded from the database.
					if (item.well.hasSamplesLoaded()) {
						item.sample = item.well.getSample(sampID);
					} else {
						item.sample = Sample.load(this, wellID, sampID, item.well.getSectionType(), null);
					}
					item.smpdtl = item.sample.getSmpdtl(analyID);
					// An analysis not found in the sample gets a fresh Smpdtl built from the
					// well's analyst header, so callers never see a null smpdtl.
					if (item.smpdtl == null) {
						item.smpdtl = new Smpdtl(this, wellID, item.sample,
								item.well.getAnalystHeader(analyID, true));
					}
					item.imageSet = new ImageSet(this, imageSetID);
					// If this imageSet is already there, don't add another
					// record
					for (TaxonWellImage twi : list) {
						// A taxon-level row with the same image set is replaced by the occurrence
						// row, which carries well, sample and analysis; the type flag is carried
						// over so it is not lost.
						if (twi.imageSet.getID() != item.imageSet.getID()) {
							continue;
						}
						// Make sure isType is set to 'Y'
						if (twi.isType) {
							item.isType = true;
						}
						// Removing inside the for-each is allowed only because the loop breaks
						// right after; continuing would throw ConcurrentModificationException.
						list.remove(twi);
						break;
					}
					list.add(item);
				}
			}
			// Images not tied to any occurrence are appended last and always flagged as type
			// images.
			ImageSet unreferenced = taxon.getUnreferencedImages();
			if (unreferenced != null && unreferenced.getSize(false) > 0) {
				TaxonWellImage item = new TaxonWellImage();
				item.imageSet = unreferenced;
				item.isType = true;
				list.add(item);
			}
		} else {
			if (taxon.getWsImageSets() != null) {
				for (ImageSet set : taxon.getWsImageSets()) {
					TaxonWellImage item = new TaxonWellImage();
					item.well = null;
					item.sample = null;
					item.smpdtl = null;
					item.imageSet = set;
					list.add(item);
				}
			}
			Iterator<Well> itWell = this.getWellIterator();
			while (itWell.hasNext()) {
				Well well = itWell.next();
				for (Sample sample : well.getSamples()) {
					for (Iterator<Smpdtl> smpdtlIterator = sample.getAnalyses().iterator(); smpdtlIterator.hasNext();) {
						Smpdtl smpdtl = smpdtlIterator.next();
						if (smpdtl.hasSpecies(taxon.getSpecID())) {
							for (Iterator<TaxonOcc> it = smpdtl.getOccurIterator(); it.hasNext();) {
								TaxonOcc occ = it.next();
								if (occ.getSpecID() == taxon.getSpecID() && occ.getImageSet() != null
										&& occ.getImageSet().getSize() > 0) {
									TaxonWellImage item = new TaxonWellImage();
									item.well = well;
									item.sample = sample;
									item.smpdtl = smpdtl;
									item.imageSet = occ.getImageSet();
									list.add(item);
								}
							}
						}
					}
				}
			}
		}
		return list;
	}

	public void deleteAbnScheme(AbnScheme scheme) throws SQLException, SBException, SBPermissionException {
		scheme.delete();
		abnSchemes.remove(scheme);
		this.updateAuditTrail("ABNSCHEME", "DELETE " + scheme.getName() + " [" + scheme.getID() + "]");
	}

	// SBEvent methods -------------

	public boolean hasEvents() {
		return events.hasEvents();
	}

	public SBEvent getSBEvent(int evID) throws SQLException {
		return events.getEvent(evID);
	}

	public SBEvent getSBEvent(String evName) throws SQLException, SBException {
		return events.getEvent(evName, 0, null, null);
	}

	public SBEvent getSBEvent(String evName, boolean single) throws SQLException {
		return events.getEvent(evName, 0, single, null);
	}

	public SBEvent getSBEventGenerate(int specID) throws SQLException {
		SBEvent event = events.getEvent(null, specID, false, true);
		if (event != null && event.isGenerate()) {
			return event;
		}
		return null;
	}

	public List<SBEvent> getSBEvents(int specID) throws SQLException {
		try {
			return getSBEvents(specID, 0);
		} catch (SBException e) {
			// getSBEvents(specID, 0) skips the synonym lookup, so the checked exception is not
			// expected here.
			throw new IllegalStateException("This should never be thrown", e);
		}
	}

	public List<SBEvent> getSBEvents(int specID, int synschID) throws SQLException, SBException {
		// With a synonym scheme, events of the preferred taxon come first, then those of the taxon
		// itself; without a preferred term only the taxon's own events are returned.
		if (synschID > 0) {
			Taxon preferred = getPreferredTerm(synschID, specID);
			if (preferred != null) {
				List<SBEvent> list = new ArrayList<SBEvent>();
				list.addAll(events.getEvents(preferred.getSpecID()));
				list.addAll(events.getEvents(specID));
				return list;
			}
		}
		return events.getEvents(specID);
	}

	public List<SBEvent> getSBEvents(boolean loadAll) throws SQLException {
		return getSBEvents(loadAll, null);
	}

	public List<SBEvent> getSBEvents(boolean loadAll, Project project) throws SQLException {
		if (loadAll && this.isConnected()) {
			events.loadAll(project != null ? project.getID() : 0);
		}
		return events.getEvents(project != null, project != null ? project.getID() : 0);
	}

	public SBEvent addSBEvent(SBEvent.Builder builder) throws SQLException, SBPermissionException {
		return events.addEvent(builder);
	}

	public SBEvent addSBEvent(SBEvent.Builder builder, int evID) throws SQLException {
		return events.addEvent(builder, evID);
	}

	public SBEvent addSBEvent(SBEvent.Builder builder, String taxonName) throws SQLException, SBPermissionException {
		// The taxon name is used only when the builder has no taxon and the name is non-empty.
		if (builder.getTaxon() == null && taxonName != null && !taxonName.isEmpty()) {
			builder.taxon(taxa.getTaxonFromName(taxonName));
		}
		return addSBEvent(builder);
	}

	public void updateSBEventName(SBEvent event, String name) throws SQLException, SBException, SBPermissionException {
		// The event must be the instance held by this workspace's dictionary, not a copy.
		assert events.getEvent(event.getEvID()) == event;
		event.updateName(name);
		event.notifyObservers();
	}

	/**
	 * @param event - Must be an event that is in this workSpace
	 * @param builder - The new values for the event
	 * @throws SQLException
	 * @throws GenerateUniqueException 
	 */
	public void updateSBEvent(SBEvent event, SBEvent.Builder builder) throws SQLException, SBEvent.GenerateUniqueException, SBPermissionException {
		boolean updateWorkspace = false;
		// Special code to update event type in WellEvents and
		// CompositeStandardEvents if an event "of interest" changes
		if (builder.updateSingleToTops != null || (!event.isSingle() && builder.isSingle())) {
			if (WellEvent.updateType(this, event.getEvID(), builder.isSingle(), builder.updateSingleToTops)) {
				updateWorkspace = true;
			}
			if (CompositeStandardEvent.updateType(this, event.getEvID(), builder.isSingle(),
					builder.updateSingleToTops)) {
				updateWorkspace = true;
			}
		}
		// Now update the actual event
		events.updateEvent(event.getEvID(), builder);

		if (updateWorkspace) {
			Audit audit = new Audit();
			Iterator<Well> it = wells.getWellIterator();
			while (it.hasNext()) {
				Well well = it.next();
				if (well.interps != null) {
					for (Iterator<WellInterp> iit = well.getInterpIterator(); iit.hasNext();) {
						WellEvent changed = null;
						WellInterp wellInterp = iit.next();
						for (WellEvent wellEvent : wellInterp.getEvents()) {
							if (wellEvent.getEvent().getEvID() == event.getEvID()) {
								// When the builder is not single, updateSingleToTops must be
								// non-null here, or unboxing throws NullPointerException.
								wellEvent.setType(
										builder.isSingle() ? SBEvent.EventType.SINGLE
												: (builder.updateSingleToTops.booleanValue() ? SBEvent.EventType.TOP
														: SBEvent.EventType.BASE));
								// One Audit is shared so every changed event gets the same updater
								// and timestamp.
								wellEvent.setUpdated(audit.updater, audit.updated);
								wellInterp.setChanged(null);
								changed = wellEvent;
							}
						}
						// Observers are notified once per interpretation, with the last changed
						// event only.
						if (changed != null) {
							wellInterp.notifyObservers(changed);
						}
					}
				}
			}
			// Composites not loaded yet will pick up the new type when they are loaded
			if (compositeStandards != null) {
				Iterator<CompositeStandard> icit = compositeStandards.values().iterator();
				while (icit.hasNext()) {
					CompositeStandard cs = icit.next();
					if (cs.getEvents() != null) {
						for (CompositeStandardEvent csev : cs.getEvents()) {
							if (csev.getEvID() == event.getEvID()) {
								csev.setType(
										builder.isSingle() ? SBEvent.EventType.SINGLE
												: (builder.updateSingleToTops.booleanValue() ? SBEvent.EventType.TOP
														: SBEvent.EventType.BASE));
								csev.setUpdated(audit.updater, audit.updated);
							}
						}
					}
				}
			}
		}
	}

	public EnvScheme getEnvScheme(int schID) throws SQLException {
		// Schemes load once; offline the map stays empty.
		if (envSchemes == null) {
			envSchemes = new HashMap<>();
			if (this.isConnected()) {
				EnvScheme.loadAll(this, envSchemes);
			}
		}
		return envSchemes.get(schID);
	}

	public EnvScheme getEnvScheme(String schemeName) throws SQLException, SBException {
		if (envSchemes == null) {
			envSchemes = new HashMap<>();
			if (this.isConnected()) {
				EnvScheme.loadAll(this, envSchemes);
			}
		}
		for (EnvScheme scheme : envSchemes.values()) {
			if (scheme.getName().equals(schemeName)) {
				return scheme;
			}
		}
		return null;
	}

	// CMPSTD methods -------------

	/**
	 * If the workspace has no composites, loads them from database. Returned
	 * collection is a copy, so that this can be safely ITERATED while other
	 * methods of this class add or remove composites from workspace.
	 *
	 * @return A not-null collection of CompositeStandard.
	 * @throws SQLException
	 */
	public Collection<CompositeStandard> getCompositeStandards() throws SQLException {
		initComposites();
		return new LinkedList<CompositeStandard>(compositeStandards.values());
	}
	
	/**
	 * Loads composites once; offline the map stays empty until composites are added or filled.
	 */
	private void initComposites() throws SQLException {
		if (compositeStandards != null) {
			return;
		}
		if (compositeStandards == null) {
			compositeStandards = new HashMap<>();
			if (this.isConnected()) {
				List<CompositeStandard> stds = CompositeStandard.loadAll(this);
				for (CompositeStandard std : stds) {
					putComposite(std);
				}
			}
		}
	}
	
	/**
	 * IDs must be positive, and an ID may map to only one instance; putting the same object again
	 * is allowed.
	 */
	private void putComposite(CompositeStandard std) {
		if (std.getStdID() <= 0) {
			throw new IllegalArgumentException("Attempt to put composite with ID: " + std.getStdID());
		}
		synchronized (compositeStandards) {
			CompositeStandard orig = compositeStandards.put(std.getStdID(), std);
			if (orig != null && orig != std) {
				throw new IllegalStateException("New composite '" + std + "' replaced old '" + orig + "', ID: " + std.getStdID());
			}
		}
	}

	public CompositeStandard addCompositeStandard(String name, double minAge, double maxAge, double topCSU,
			double baseCSU, boolean ageScale, List<CompositeStandardEvent.Builder> builders, Audit audit, int parentSchID)
			throws SQLException, InvalidFieldException, SBPermissionException {
		int stdID;
		if (this.isConnected()) {
			// Connected workspaces take IDs from the control table, offline ones from the highest
			// ID in memory plus one.
			stdID = nextControl("CMPSTD", "STD_ID");
		} else {
			stdID = nextStdID();
		}
		// Names are compared case-insensitively, so "Std" and "STD" count as duplicates.
		initComposites();
		for (CompositeStandard std : compositeStandards.values()) {
			if (std.getName().equalsIgnoreCase(name)) {
				throw new InvalidFieldException("Composite Standard to be added already exists in model");
			}
		}
		CompositeStandard cmpStd = new CompositeStandard(this, stdID, name, minAge, maxAge, topCSU, baseCSU, ageScale,
				builders, audit, parentSchID);

		putComposite(cmpStd);

		this.setChanged();
		return cmpStd;
	}

	public CompositeStandard getCompositeStandard(int stdID) throws SQLException {
		initComposites();
		synchronized (compositeStandards) {
			// A composite missing from the cache is loaded on demand, and cached only when it has
			// a non-empty name; load failures are printed and null is returned.
			if (compositeStandards.get(stdID) == null && this.isConnected()) {
				try {
					CompositeStandard cmpStd = CompositeStandard.load(this, stdID, null);
					if (cmpStd.getName() != null && !cmpStd.getName().isEmpty()) {
						compositeStandards.put(stdID, cmpStd);
					}
				} catch (SBException se) {
					se.printStackTrace();
				}
			}
			return compositeStandards.get(stdID);
		}
	}

	public CompositeStandard getCompositeStandard(String name) throws SQLException {
		initComposites();
		for (CompositeStandard std : compositeStandards.values()) {
			if (std.getName().equalsIgnoreCase(name)) {
				return std;
			}
		}
		return null;
	}

	public CompositeStandard recalibrateComposite(CompositeStandard original, IGDScheme chronoOld, IGDScheme chronoNew,
			String newName) throws SQLException, InvalidFieldException, SBPermissionException {
		original.loadEvents();
		LinkedList<CompositeStandardEvent.Builder> cmpEvents = new LinkedList<CompositeStandardEvent.Builder>();
		for (CompositeStandardEvent event : original.getEvents()) {
			CompositeStandardEvent.Builder b = CompositeStandardEvent.Builder.copyOf(event)
					.event(event.getEvent());
			// Each event's CSU is mapped from the old chronostratigraphic scheme into the new one;
			// the copy's parent scheme becomes the new scheme.
			b.csu(chronoNew.getRecalibratedAge(chronoOld, event.getCSU()));
			cmpEvents.add(b);
		}
		CompositeStandard copy = addCompositeStandard(newName, original.getMinAge(), original.getMaxAge(),
				original.getTopCSU(), original.getBaseCSU(), original.isAgeScale(), cmpEvents, null, chronoNew.getID());
		// The copy is committed right away rather than left pending.
		commit();
		return copy;
	}

	public CompositeStandard fillCompositeStandard(CompositeStandard std) throws SQLException, SBException  {
		if (this.isConnected()) {
			throw new IllegalStateException("Attempt to fill composite to connected workspace");
		}
		// Filling is only for copying a composite from another model into this unconnected one; an
		// existing composite with the same ID is returned unchanged.
		if (std.getDatabase() == this) {
			throw new IllegalArgumentException("Attempt to copy composite within same model");
		}
		initComposites();
		CompositeStandard wsStd = this.getCompositeStandard(std.getStdID());
		if (wsStd == null) {
			putComposite(wsStd = new CompositeStandard(this, std));
		}
		return wsStd;
	}
	
	public CompositeStandard copyCompositeStandard(CompositeStandard std, String name)
			throws InvalidFieldException, SQLException, SBPermissionException {
		if (std.getDatabase() != this) {
			throw new IllegalStateException("Attempt to copy compositeStandard to a different model");
		}
		initComposites();

		if (this.getCompositeStandard(name) != null) {
			throw new InvalidFieldException("A composite with this name already exists");
		}

		LinkedList<CompositeStandardEvent.Builder> cmpEvents = new LinkedList<CompositeStandardEvent.Builder>();
		std.loadEvents();
		for (CompositeStandardEvent event : std.getEvents()) {
			cmpEvents.add (CompositeStandardEvent.Builder.copyOf(event).event(event.getEvent()));
		}
		CompositeStandard copy = addCompositeStandard(name, std.getMinAge(), std.getMaxAge(), std.getTopCSU(),
				std.getBaseCSU(), std.isAgeScale(), cmpEvents, null, std.getParentSchID());
		commit();
		this.setChanged();
		this.notifyObservers(copy);
		return copy;
	}

	private int nextStdID() {
		if (this.isConnected()) {
			throw new IllegalStateException("Attempt to get next composite standard ID in connected database");
		}
		try {
			initComposites();
		} catch (SQLException e) {
		}
		// With composites of IDs 1, 2 and 5 the next ID is 6; with none it is 1.
		int maxID = 1; // In case there are no composites
		for (CompositeStandard std : compositeStandards.values()) {
			if (std.getStdID() >= maxID) {
				maxID = std.getStdID() + 1;
			}
		}
		return maxID;
	}
	
	void refreshCompositeStandards(Statement stmt) throws SQLException, SBException {
		if (compositeStandards == null) {
			return; // Nothing to do -- will load them the first time they are requested.
		}
		synchronized (compositeStandards) {
			// 1. Go through ws composites
			// 2. completely reload anything that has changed.
			// 3. Check if it's been deleted -- if so remove it
			// 4. Record what IDs were found in spec.
			// 5. Go through spec looking for new stds in spec not in ws.
			String sql = "SELECT std_id,updated FROM " + DBTableName("CMPSTD");
			ResultSet rs = stmt.executeQuery(modQuery(sql));
			CompositeStandard notifier = null;
			HashSet<Integer> keys = new HashSet<>();
			while (rs.next()) {
				int key = rs.getInt("std_id");
				keys.add(key);
				Date time = rs.getTimestamp("updated");
				boolean found = false;
				for (Iterator<CompositeStandard> it = compositeStandards.values().iterator(); it.hasNext(); ) {
					CompositeStandard c = it.next();
					if (c.getStdID() != key) {
						continue;
					}
					found = true;
					// A null updated timestamp never triggers a reload; only a row newer than the
					// cached audit time does.
					if (time != null && time.after(c.getAudit().updated)) {
						CompositeStandard.load(this, key, c);
						// Refresh through a separate statement on the alternate connection
						Statement stmt2 = getDatabase(true).createStatement();
						c.refresh(stmt2);
						stmt2.close();
						notifier = c;
					}
					break;
				}
				if (!found) {
					// Add the composite standard
					notifier = CompositeStandard.load(this, key, null);
					compositeStandards.put(key, notifier);
				}
			}
			// Removal is only needed when the cache holds more composites than the table has rows;
			// with equal counts every cached ID was matched above, since the table's IDs are
			// distinct keys.
			if (keys.size() < compositeStandards.size()) {
				// Remove any composites not in SPEC
				for (Iterator<CompositeStandard> it = compositeStandards.values().iterator(); it.hasNext(); ) {
					CompositeStandard c = it.next();
					if (keys.contains(c.getStdID())) {
						c.refresh(stmt);
					} else {
						it.remove();
						notifier = c;
					}
				}
			}
			// Observers get one notification per refresh, carrying only the last added, reloaded
			// or removed composite, not each one.
			if (notifier != null) {
				setChanged();
				notifyObservers(notifier);
			}
		}
	}
	
	private void refreshEvents(Statement stmt) throws SQLException, SBException {
		events.refreshEvents(stmt);
	}
	private void refreshTaxa(Statement stmt) throws SQLException, SBException {
		taxa.refreshTaxa(stmt);
	}
	
	public Collection<IGDScheme> getMagnetoSchemes() throws SQLException {
		if (magnetoSchemes == null) {
			this.loadMagnetoSchemes();
		}
		// Returns a sorted copy, so callers cannot change the cached map through it.
		ArrayList<IGDScheme> list = new ArrayList<>(magnetoSchemes.values());
		Collections.sort(list);
		return list;
	}

	public Collection<IGDScheme> getIGDSchemes(DataType dataType) throws SQLException {
		int igdType;
		switch (dataType) {
		case SEQUENCE:
			// These numeric codes select the scheme maps in getIGDSchemes(int) and must match its
			// cases.
			igdType = 10;
			break;
		case CHRONOSTRAT:
			igdType = 3;
			break;
		case LITHOSTRAT:
			igdType = 2;
			break;
		case BIOZONE:
			igdType = 4;
			break;
		case MAGNETOSTRAT:
			igdType = 26;
			break;
		default:
			throw new IllegalArgumentException("Cannot get schemes with data type: " + dataType);
		}
		return getIGDSchemes(igdType);
	}

	public Collection<IGDScheme> getIGDSchemes(int igdType) throws SQLException {
		switch (igdType) {
		case 2:
			if (lstratSchemes == null) {
				loadLstratSchemes();
			}
			return lstratSchemes.values();
		case 3:
			if (chronoSchemes == null) {
				loadChronoSchemes();
			}
			return chronoSchemes.values();
		case 4:
			if (biozoneSchemes == null) {
				loadBiozoneSchemes();
			}
			return biozoneSchemes.values();
		case 10:
			if (sequenceSchemes == null) {
				loadSequenceSchemes();
			}
			return sequenceSchemes.values();
		case 26:
			if (magnetoSchemes == null) {
				loadMagnetoSchemes();
			}
			return magnetoSchemes.values();
		}
		// Any other type code returns null rather than an empty collection.
		return null;
	}

	public Collection<IGDScheme> getIGDSchemes() throws SQLException {
		// TODO - decide whether to load magnetoSchemes here.
		int[] igdTypes = { 3, 2, 4, 10 };
		List<IGDScheme> list = new ArrayList<IGDScheme>();
		for (int igdType : igdTypes) {
			list.addAll(getIGDSchemes(igdType));
		}
		return list;
	}

	public Collection<IGDScheme> getBiozoneSchemes(Discipline disc) throws SQLException {
		List<IGDScheme> biozSchemes = new LinkedList<>(getIGDSchemes(DataType.BIOZONE));
		// Remove incompatible disciplines
		for (ListIterator<IGDScheme> it = biozSchemes.listIterator(); it.hasNext();) {
			IGDScheme scheme = it.next();
			// Schemes whose discipline differs from the given one are dropped; a null discipline
			// keeps only schemes with a null discipline.
			if (scheme.getDiscipline() != disc) {
				it.remove();
			}
		}
		return biozSchemes;
	}

}
