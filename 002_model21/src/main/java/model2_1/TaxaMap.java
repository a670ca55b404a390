/*
 * Keeps an in-memory cache of species (Taxon) and genera keyed by integer ID, backed by an SBdb
 * that is either a connected database or an unconnected workspace; most methods branch on
 * sbdb.isConnected() and refuse the mode they do not support. In connected mode, entries are
 * loaded lazily by SQL or stored through builders, while in workspace mode they are built locally,
 * with IDs computed from the cache, from strings or XML, and linked to database counterparts by
 * the copy and match methods. putGenus and putSpecies are the shared insertion points: when an ID
 * is already cached they return the existing instance, so callers must use their return value.
 * taxaByGenus is a per-genus index that getTaxa(int) fills on demand, and categories are loaded on
 * first use. Deletions, merges and refreshes update the maps, write audit-trail entries and notify
 * Observable observers.
 */
package model2_1;

import java.awt.Color;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipFile;

import javax.swing.JComboBox;

import model2_1.api.Discipline;

import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;

import util.ProgressBarMonitor;
import util.SB;
import util.SBException;
import util.SBPermissionException;

public class TaxaMap extends Observable {
	
	/**
	 * Owning model; the constructor rejects null, and its isConnected() flag selects database
	 * behaviour or workspace behaviour throughout.
	 */
	private final SBdb sbdb;
	/**
	 * Main cache from spec ID to Taxon; a concurrent map, so iterations elsewhere run over a
	 * weakly consistent view while other threads may insert.
	 */
	private final ConcurrentHashMap<Integer, Taxon> taxa = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<Integer, Genus> genera = new ConcurrentHashMap<>();
	/**
	 * Lazily built index from genus ID to its taxa. A missing key means "not yet loaded" rather
	 * than "no taxa", so putSpecies and updateSpecies only add to sets that already exist.
	 */
	private final Map<Integer, Set<Taxon>> taxaByGenus = new ConcurrentHashMap<>();
	/**
	 * Null until loadCategories runs; setCatSelection and setTaxonCat read it directly and so
	 * depend on an earlier call that loaded it.
	 */
	private Categories categories;

	private final TaxonReferenceCache taxonReferenceCache = new TaxonReferenceCache();
	
	/**
	 * Prepared on the first cache miss in getTaxon(int) and reused for later misses until
	 * clearStatement closes it.
	 */
	private PreparedStatement speciesFillStatement;
	
	/**
	 * Package-private; the model must be supplied because nearly every method consults its
	 * connection state.
	 */
	TaxaMap(SBdb sbdb) throws SQLException {
		if (sbdb == null) {
			throw new IllegalArgumentException("Attempt to construct TaxaMap with no model");
		}
		this.sbdb = sbdb;
	}
	
	/**
	 * Returns a snapshot copy, so callers may modify the list without touching the cache.
	 */
	List<Taxon> getTaxa(){
		return new LinkedList<>(taxa.values());
	}
	
	/**
	 * Closes and nulls the cached statement so that the next getTaxon(int) miss prepares a fresh
	 * one.
	 */
	void clearStatement() throws SQLException {
		if (speciesFillStatement != null) {
			speciesFillStatement.close();
			speciesFillStatement = null;
		}
	}
	
	/**
	 * containsValue scans every cached taxon and relies on Taxon.equals, so it costs time
	 * proportional to the cache size.
	 */
	public boolean hasTaxon(Taxon taxon) {
		return taxa.containsValue(taxon);
	}

	public boolean hasGenus(Genus genus) {
		return genera.containsValue(genus);
	}

	/**
	 * Cache first; on a miss in connected mode the row is read into a builder, and fillSpecies
	 * returns the row's genus ID, with 0 meaning no such species, giving null. The genus comes
	 * from getGenus so it is the shared cached instance. In workspace mode a miss simply returns
	 * null.
	 */
	Taxon getTaxon(int specID) throws SQLException {
		Taxon taxon = taxa.get(specID);
		if (taxon == null && sbdb.isConnected()) {
			if (speciesFillStatement == null) {
				speciesFillStatement = Taxon.getFillSpeciesStatement(sbdb);
			}
			Taxon.Builder tBuilder = new Taxon.Builder();
			int genID = Taxon.fillSpecies(specID, speciesFillStatement, tBuilder);
			if (genID == 0) return null;
			tBuilder.genus(getGenus(genID));
			taxon = tBuilder.build(specID, sbdb);
			// putSpecies may hand back an instance another caller cached first, which replaces the
			// one just built.
			taxon = putSpecies(specID, taxon);
		}
		return taxon;
	}
	
	/**
	 * Workspace only: returns a cached taxon equal to the builder, otherwise builds one with the
	 * next free ID, one past the highest seen. Example: cached IDs 3 and 7 give 8; an empty cache
	 * gives 1.
	 */
	Taxon getTaxon(Taxon.Builder builder) {
		if (sbdb.isConnected()) {
			throw new IllegalStateException("Attempt to get Taxon by builder");
		}
		int maxSpecID = 1;
		for (Taxon taxon: taxa.values()) {
			if (taxon.equalsBuilder(builder)) {
				return taxon;
			} else if (taxon.getSpecID() >= maxSpecID) {
				maxSpecID = taxon.getSpecID()+1;
			}
		}
		Taxon newTaxon = builder.build(maxSpecID, sbdb);
		newTaxon = putSpecies(maxSpecID, newTaxon);
		return newTaxon;
	}

	/**
	 * Splits the name on whitespace into genus, species and optional subspecies; a fourth token
	 * makes it return null. Example: "Globigerina bulloides" gives genus "Globigerina", species
	 * "bulloides", subspecies null. A blank name makes nextToken throw NoSuchElementException.
	 */
	Taxon getTaxonFromName(String taxonName) throws SQLException, SBPermissionException {
		StringTokenizer tok = new StringTokenizer(taxonName);
		String genus = tok.nextToken();
		String species = "";
		String subSpecies = null;
		if (tok.hasMoreTokens()) {
			species = tok.nextToken();
		}
		if (tok.hasMoreTokens()) {
			subSpecies = tok.nextToken();
		}
		if (tok.hasMoreTokens()) {
			return null;
		}
		// Searches with only genus, an empty subgenus, species and subspecies; lookupSpecies
		// throws when unconnected, so this method works only against a database.
		Taxon[] specArr = lookupSpecies(null, genus, "", species, subSpecies, null, null, null, null, null, null, null, null);
		if (specArr != null) {
			Taxon taxon = specArr[0];
			// With several matches and no subspecies requested, the first match without a
			// subspecies is preferred; otherwise the first match is kept.
			if (specArr.length > 1) {
				System.out.println("WARNING: other matches found for "+genus+" "+species);
				if (subSpecies == null) {
					for (Taxon t: specArr) {
						if (t.getSubSpecies().isEmpty()) {
							taxon = t;
							System.out.println("chose no sub-species option");
							break;
						}
					}
				}
			}
			return taxon;
		} else {
			// No species matched: if the genus name identifies exactly one genus, a new taxon is
			// stored under it; zero or several genera give null.
			Genus[] genArr = lookupGenus(new Genus.Builder().genusName(genus));
			if (genArr != null && genArr.length == 1) {
				Taxon.Builder txBuilder = new Taxon.Builder().species(species).subSpecies(subSpecies).genus(genArr[0]);
				return addTaxon(txBuilder);
			}
		}
		return null;
	}

	/**
	 * Loads from the database only on a cache miss in connected mode; a null load result is not
	 * cached, so a later call will try again.
	 */
	Genus getGenus(int genID) throws SQLException {
		Genus genus = genera.get(genID);
		if (genus == null && sbdb.isConnected()) {
			genus = Genus.load(sbdb, genID, null, null);
			if (genus != null) {
				genus = putGenus(genID, genus);
			}
		}
		return genus;
	}
	
	/**
	 * putIfAbsent keeps the first instance per ID. A different instance with the same ID is
	 * accepted only if compareTo reports it equal, and then the cached one is returned; otherwise
	 * an exception is thrown rather than replacing it.
	 */
	private Genus putGenus(int genID, Genus genus) {
		if (genus == null) {
			throw new IllegalArgumentException("Attempt to put null genus for ID: "+genID);
		} else {
			Genus existing = genera.putIfAbsent(genID, genus);
			if (existing != null && existing != genus) {
				if (existing.compareTo(genus) != 0) {
					throw new IllegalArgumentException("Attempt to replace genus with ID="+genID
							+" in workspace: "+existing.toString()+" with: "+genus.toString());
				} else {
					genus = existing;
				}
			}
			return genus;
		}
	}
	
	/**
	 * Every search result passes through putGenus, so the returned list holds cached instances,
	 * and a result conflicting with a cached genus of the same ID throws.
	 */
	List<Genus> searchGenera(Genus.Builder genBuilder) throws SQLException {
		List<Genus> found = Genus.search(sbdb, genBuilder);
		List<Genus> real = new LinkedList<>();
		for (Genus g: found) {
			real.add(putGenus(g.getGenID(), g));
		}
		return real;
	}
	
	/**
	 * Same scheme as putGenus, except that a conflicting existing taxon throws only when compareTo
	 * is positive; in all other cases the existing instance is returned and the index is left
	 * alone.
	 */
	private Taxon putSpecies(int specID, Taxon species) {
		if (species == null) {
			throw new IllegalArgumentException("Attempt to put null genus for ID: "+specID);
		} else {
			Taxon existing = taxa.putIfAbsent(specID, species);
			if (existing != null && existing != species) {
				if (existing.compareTo(species) > 0) {
					throw new IllegalArgumentException("Attempt to replace taxon with ID="+specID
							+" in workspace: "+existing.toString()+" with: "+species.toString());
				} else {
					return existing;
				}
			}
			// Only a newly inserted taxon reaches this point, and it is indexed only when its
			// genus's set has already been loaded.
			if (taxaByGenus.get(species.getGenID()) != null) {
				taxaByGenus.get(species.getGenID()).add(species);
			}
			return species;
		}
	}
	
	/**
	 * Workspace only; the two-argument remove succeeds only when the ID is mapped to an equal
	 * taxon. The per-genus index is not updated here.
	 */
	void removeTaxon(Taxon taxon) {
		if (sbdb.isConnected()) {
			throw new IllegalStateException("Attempt to remove species from connected database");
		}
		boolean removed = taxa.remove(taxon.getSpecID(), taxon);
		if (!removed) {
			throw new IllegalArgumentException("Attempt to remove species not in map");
		}
	}

	/**
	 * Loads the taxa recorded for one well through a single join of the species, genus and
	 * taxonocc tables, creating a genus or taxon only when its ID is not already cached.
	 * Categories are loaded before the query runs.
	 */
	void loadTaxa(int wellID) throws SQLException {
		loadCategories();
		// Both tables have q1..q4, so the aliases gq* and sq* keep them apart;
		// Audit.sqlFieldString with the same prefix adds the audit columns that new Audit(rs, "g")
		// and new Audit(rs, "s") read back.
		String sql = "SELECT g.gen_id,g.cat_mnem,g.genus,g.sub_genus,"
				+ "g.q1 AS gq1,g.q2 AS gq2,g.q3 AS gq3,g.q4 AS gq4, "
				+Audit.sqlFieldString("g")+",";
		sql += "s.spec_id,s.species,s.sub_spec,s.q1 AS sq1,s.q2 AS sq2,s.q3 AS sq3,"
				+ "s.q4 AS sq4,s.author,s.year,s.alphaCode,"
				+Audit.sqlFieldString("s");
		sql += " FROM "+sbdb.DBTableName("species")+" s,";
		sql += sbdb.DBTableName("genus")+" g, ";
		sql += sbdb.DBTableName("taxonocc")+" t ";
		sql += "WHERE g.gen_id=s.gen_id AND s.spec_id=t.spec_id AND t.well_id="+wellID;
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				// A RuntimeException on one row is reported and the loop moves to the next row, so
				// one bad row does not stop the rest from loading.
				try {
					int genID = rs.getInt("gen_id");
					Genus genus = genera.get(genID);
					if (genus == null) {
						Genus.Builder genBuilder = new Genus.Builder();
						genBuilder.category(sbdb.getCategory(rs.getString("cat_mnem")));
						genBuilder.genusName(rs.getString("genus"));
						genBuilder.subGenus(rs.getString("sub_genus"));
						genBuilder.qual(0, rs.getString("gq1"));
						genBuilder.qual(1, rs.getString("gq2"));
						genBuilder.qual(2, rs.getString("gq3"));
						genBuilder.qual(3, rs.getString("gq4"));
						genBuilder.audit(new Audit(rs, "g"));
						genus = genBuilder.build(genID);
						genus = putGenus(genID, genus);
					}
					int specID = rs.getInt("spec_id");
					Taxon taxon = taxa.get(specID);
					if (taxon == null) {
						Taxon.Builder builder = new Taxon.Builder();
						builder.genus(genus);
						builder.species(rs.getString("species"));
						builder.subSpecies(rs.getString("sub_spec"));
						// Species qualifiers use indices 4 to 7 and genus qualifiers 0 to 3, the
						// same layout that lookupTaxonLink reads through getQualifier(0..7).
						builder.qual(4, rs.getString("sq1"));
						builder.qual(5, rs.getString("sq2"));
						builder.qual(6, rs.getString("sq3"));
						builder.qual(7, rs.getString("sq4"));
						builder.author(rs.getString("author"));
						builder.year(rs.getInt("year"));
						builder.alphaCode(rs.getString("alphaCode"));
						builder.audit(new Audit(rs, "s"));
						putSpecies(specID, builder.build(specID, sbdb));
					}
				} catch (RuntimeException re) {
					util.exception.StackError.showStackError("Failed to load species: ", re);
				}
			}
		}
	}
	
	/**
	 * Connected only: store writes the row and supplies the spec ID, the result is cached, and its
	 * genus is flagged with the added species ID; no listeners are notified here.
	 */
	Taxon addTaxon(Taxon.Builder builder) throws SQLException, SBPermissionException {
		if (!sbdb.isConnected()) {
			throw new IllegalStateException("Attempt to store Taxon in unconnected model");
		} else {
			Taxon t = builder.store(sbdb);
			t = putSpecies(t.getSpecID(), t);
			t.getGenus().setNotifySpeciesAdded(t.getSpecID());
			return t;
		}
	}

	/**
	 * Workspace only, with a caller-chosen spec ID that must be positive; the genus is found or
	 * created by addGenus, and if the ID is already cached, putSpecies decides which instance is
	 * returned.
	 */
	Taxon addTaxon(Taxon.Builder txBuilder, Genus.Builder genBuilder, String cat_mnem, int specID, Integer genID) {
		if (sbdb.isConnected()) {
			throw new IllegalStateException("Attempt to add Taxon to connected workspace");
		}
		if (specID <= 0) {
			throw new IllegalArgumentException("Attempt to add taxon to workspace with ID: "+specID);
		}
		Genus genus = addGenus(genBuilder, cat_mnem, genID);
		txBuilder.genus(genus);
		Taxon taxon = txBuilder.build(specID, sbdb);
		taxon = putSpecies(specID, taxon);
		return taxon;
	}

	/**
	 * Resolves the category by mnemonic: null becomes "", an empty mnemonic uses the
	 * empty-mnemonic category, and an unknown one is added as MICRO in blue. An equal cached genus
	 * is then reused. Otherwise the requested genID is used only if it is positive and free; for
	 * example, if genID 5 is taken and the highest cached ID is 9, the new genus gets 10.
	 */
	private Genus addGenus(Genus.Builder genBuilder, String cat_mnem, Integer genID) {
		if (sbdb.isConnected()) {
			throw new IllegalStateException("Attempt to add Taxon to connected workspace");
		}
		// The category is assigned here, so callers must pass a builder without one.
		assert genBuilder.getCategory() == null;
		try {
			if (cat_mnem == null) cat_mnem = "";
			Category cat = getCategory(cat_mnem);
			if (cat == null) {
				if (cat_mnem.isEmpty()) {
					cat = getNullCategory();
				} else {
					cat = addCategory(cat_mnem, Discipline.MICRO, cat_mnem, Color.blue);
				}
			}
			genBuilder.category(cat);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		Genus genus = findGenus(genBuilder);
		if (genus == null) {
			int id;
			if (genID == null || genID <= 0 || genera.get(genID) != null) {
				id = nextGenID();
			} else {
				id = genID;
			}
			genus = genBuilder.build(id);
			genus = putGenus(genus.getGenID(), genus);
		}
		return genus;
	}

	/**
	 * Copies a database taxon into this workspace, keeping its spec ID and genus ID; it requires
	 * this model to be unconnected and db to be connected. An already cached taxon with that spec
	 * ID is returned unchanged. Otherwise the genus is copied if missing, with its category
	 * matched by mnemonic or added, and its audit adjusted by fillWorkspace. The new taxon is
	 * linked to the database taxon.
	 */
	Taxon copyToWorkspace(Taxon dbTaxon, SBdb db, Statement dbStmt) throws SQLException, SBException {
		if (!sbdb.isConnected() && db.isConnected()) {
			Taxon taxon = taxa.get(dbTaxon.getSpecID());
			if (taxon == null) {
				Genus genus = genera.get(dbTaxon.getGenus().getGenID());
				if (genus == null) {
					Category dbCat = dbTaxon.getGenus().getCategory();
					Category wsCat = getCategory(dbCat.getMnem());
					if (wsCat == null) { 
						wsCat = addCategory(dbCat.getMnem(),dbCat.getDisc(), dbCat.getName(), dbCat.getColour());
					}
					Genus.Builder wsGenBuilder = Genus.Builder.copyOf(dbTaxon.getGenus());
					wsGenBuilder.category(wsCat);
					Audit audit = new Audit(dbTaxon.getGenus().getAudit());
					audit.fillWorkspace(db, sbdb);
					wsGenBuilder.audit(audit);
					genus = wsGenBuilder.build(dbTaxon.getGenus().getGenID());
					genus = putGenus(genus.getGenID(), genus);
				}
				// Called before copyOf so the builder is copied from the database taxon after its
				// notes and references have been loaded.
				db.loadNotesAndRefs(dbStmt, dbTaxon);
				Taxon.Builder builder = Taxon.Builder.copyOf(dbTaxon);
				builder.genus(genus);
				Audit audit = new Audit(dbTaxon.getAudit());
				audit.fillWorkspace(db, sbdb);
				builder.audit(audit);
				taxon = builder.build(dbTaxon.getSpecID(), sbdb);
				taxon.setLink(dbTaxon);
				taxon = putSpecies(taxon.getSpecID(), taxon);
			}
			return taxon;
		} else {
			throw new IllegalArgumentException("Attempt to copy Taxon to connected workspace");
		}
	}
	
	void loadNotesAndRefs(SBdb db, Statement dbStmt, Taxon taxon) throws SQLException {
		taxonReferenceCache.loadNotesAndRefs(db, dbStmt, taxon);
	}

	/**
	 * Writes through to both the taxon and the reference cache so the two keep the same notes,
	 * reference and URL.
	 */
	void updateNoteRefs(Taxon taxon, String notes, String reference, String url) throws SQLException {
		taxon.updateNoteRefs(notes, reference, url);
		taxonReferenceCache.updateNoteRefs(taxon, notes, reference, url);
	}

	/**
	 * Genus-only counterpart of the taxon copy: same mode checks, same ID kept, and the category
	 * resolved through fillCategory.
	 */
	Genus copyToWorkspace(Genus dbGenus, SBdb db) throws SQLException, SBException {
		if (!sbdb.isConnected() && db.isConnected()) {
			Genus genus = genera.get(dbGenus.getGenID());
			if (genus == null) {
				Category wsCat = fillCategory(dbGenus.getCategory(), db);
				Genus.Builder wsGenBuilder = Genus.Builder.copyOf(dbGenus);
				wsGenBuilder.category(wsCat);
				Audit audit = new Audit(dbGenus.getAudit());
				audit.fillWorkspace(db, sbdb);
				wsGenBuilder.audit(audit);
				genus = wsGenBuilder.build(dbGenus.getGenID());
				genus = putGenus(genus.getGenID(), genus);
			}
			return genus;
		} else {
			throw new IllegalArgumentException("Attempt to copy Genus to connected workspace");
		}
	}
	
	/**
	 * Maps a database category to the workspace category with the same mnemonic, adding a copy
	 * with the same discipline, name and colour if none exists.
	 */
	Category fillCategory(Category dbCat, SBdb db) throws SQLException {
		if (!sbdb.isConnected() && db.isConnected()) {
			Category wsCat = getCategory(dbCat.getMnem());
			if (wsCat == null) { 
				wsCat = addCategory(dbCat.getMnem(),dbCat.getDisc(), dbCat.getName(), dbCat.getColour());
			}
			return wsCat;
		} else {
			throw new IllegalArgumentException("Attempt to copy Genus to connected workspace");
		}
	}
	
	/**
	 * Stores a workspace taxon in this connected database under the given category, which must
	 * already be known here. A cached genus matching the copied genus builder is reused, otherwise
	 * a new genus row is stored with an audit built from both models. The taxon is always stored
	 * as a new row, and the workspace taxon is then linked to it.
	 */
	Taxon copyToDataBase(Taxon wsTaxon, SBdb ws, Category cat) throws SQLException, SBException, SBPermissionException {
		if (!sbdb.isConnected()) {
			throw new IllegalStateException("Attempt to copy Taxon to unconnected database");
		} else {
			if (categories.getCategory(cat.getMnem()) == null) {
				throw new IllegalArgumentException("Could not copy taxon because category '"
						+cat.getMnem()+"' was not recognised.");
			} else {
				Genus.Builder dbGenBuilder = Genus.Builder.copyOf(wsTaxon.getGenus());
				dbGenBuilder.category(cat);
				Genus genus = findGenus(dbGenBuilder);
				boolean preExistingGenus = true;
				if (genus == null) {
					preExistingGenus = false;
					dbGenBuilder.audit(new Audit(sbdb, ws, wsTaxon.getGenus().getAudit()));
					genus = dbGenBuilder.store(sbdb);
					genus = putGenus(genus.getGenID(), genus);
				}
				Taxon.Builder builder1 = Taxon.Builder.copyOf(wsTaxon);
				builder1.genus(genus);
				builder1.audit(new Audit(sbdb, ws, wsTaxon.getAudit()));
				Taxon taxon = builder1.store(sbdb);
				taxon = putSpecies(taxon.getSpecID(), taxon);
				// Only a genus that already existed gets the species-added flag and a listener
				// notification here.
				if (preExistingGenus) {
					genus.setNotifySpeciesAdded(taxon.getSpecID());
					genus.notifyListeners();
				}
				wsTaxon.setLink(taxon);
				return taxon;
			}
		}
	}

	/**
	 * Same pattern for a genus alone: the workspace category must exist here by mnemonic, and this
	 * database's own Category object replaces the workspace one before matching against cached
	 * genera.
	 */
	Genus copyToDataBase(Genus wsGenus, SBdb ws) throws SQLException, SBException, SBPermissionException {
		if (!sbdb.isConnected()) {
			throw new IllegalStateException("Attempt to copy Taxon to unconnected database");
		} else {
			if (wsGenus.getCategory() == null || categories.getCategory(wsGenus.getCategory().getMnem()) == null) {
				throw new IllegalArgumentException("Could not copy taxon because category '"
						+wsGenus.getCategory()+"' was not recognised.");
			} else {
				Genus.Builder dbGenBuilder = Genus.Builder.copyOf(wsGenus);
				dbGenBuilder.category(categories.getCategory(wsGenus.getCategory().getMnem()));
				Genus dbGenus = findGenus(dbGenBuilder);
				if (dbGenus == null) {
					dbGenBuilder.audit(new Audit(sbdb, ws, wsGenus.getAudit()));
					dbGenus = dbGenBuilder.store(sbdb);
					dbGenus = putGenus(dbGenus.getGenID(), dbGenus);
				}
				wsGenus.setLink(dbGenus);
				return dbGenus;
			}
		}
	}
	
	/**
	 * Workspace only: overwrites a linked workspace taxon's fields with those of the database
	 * taxon it links to. The linked genus's category is matched by mnemonic or added. If the
	 * current genus does not match the copied genus builder, an equal cached genus is used, or a
	 * new one is built with nextGenID. SQL errors are only printed.
	 */
	void copyLink(int specID) {
		if (sbdb.isConnected()) {
			throw new IllegalStateException("Attempt to copy taxon in connected workspace");
		}
		Taxon taxon = taxa.get(specID);
		if (taxon == null) {
			throw new IllegalStateException("Attempt to copy link on non-existant taxon");
		}
		if (taxon.getLink() == null) {
			throw new IllegalArgumentException("Attempt to copy link on unlinked taxon: "
					+taxon.toString()+" ID="+taxon.getSpecID());
		}
		Genus linkGen = taxon.getLink().getGenus();
		Category cat;
		try {
			cat = getCategory(linkGen.getCategory().getMnem());
			if (cat == null) { //doesn't exists -- add it
				cat = addCategory(linkGen.getCategory().getMnem(),linkGen.getCategory().getDisc(), 
						linkGen.getCategory().getName(), linkGen.getCategory().getColour());
			}
			Taxon.Builder copyTx = Taxon.Builder.copyOf(taxon.getLink());
			Genus.Builder copyGen = Genus.Builder.copyOf(linkGen).category(cat);
			if (!taxon.getGenus().equalsBuilder(copyGen, false)) {
				Genus newGen = findGenus(copyGen);
				if (newGen == null) {
					newGen = copyGen.build(nextGenID());
					newGen = putGenus(newGen.getGenID(), newGen);
				}
				copyTx.genus(newGen);
			} else {
				copyTx.genus(taxon.getGenus());
			}
			taxon.update(sbdb, copyTx);
		} catch (SBPermissionException pe) {
			//should never happen
			throw new IllegalStateException("Unexpected permission exception in workspace", pe);
		} catch (SQLException sql) {
			System.out.println("WARNING error copying fields to workspace taxon: "+taxon);
			sql.printStackTrace();
		}
	}

	/**
	 * Pure cache read: unlike getTaxon(int), this never loads from the database.
	 */
	Taxon get(int specID) {
		return taxa.get(specID);
	}

	/**
	 * Connected only. Genera are loaded first because Taxon.loadAll resolves genus references
	 * against the genera map. putIfAbsent keeps any genus instances already cached, while taxa.put
	 * replaces cached taxa with the newly loaded ones.
	 */
	void loadAll() throws SQLException {
		if (!sbdb.isConnected()) {
			throw new IllegalStateException("Attempt to load taxa from unconnected database");
		} else {
			loadCategories();
			Map<Integer, Genus> tempMap = new HashMap<>();
			Genus.loadAll(sbdb, tempMap);
			for (Genus genus: tempMap.values()) {
				genera.putIfAbsent(genus.getGenID(), genus);
			}
			Map<Integer, Taxon> tempSpecMap = new HashMap<>();
			Taxon.loadAll(sbdb, tempSpecMap, genera);
			for (Taxon taxon: tempSpecMap.values()) {
				taxa.put(taxon.getSpecID(), taxon);
			}
		}
	}
	
	int getSize() {
		return taxa.size();
	}

	/**
	 * Workspace only: returns the first taxon whose donorString equals the argument, and also
	 * registers it under specID when that differs, so one instance can then be reached by two IDs.
	 * With several matches, which one is found depends on the map's iteration order.
	 */
	Taxon getTaxon(String donorString, int specID) {
		if (sbdb.isConnected()) {
			throw new IllegalStateException("Looking for donor strings in database");
		} else {
			java.util.Iterator<Taxon> it = taxa.values().iterator();
			while (it.hasNext()) {
				Taxon taxon = it.next();
				if (taxon.donorString != null 
						&& taxon.donorString.equals(donorString)) {
					if (taxon.getSpecID() != specID) {
						taxa.put(specID, taxon);
					}
					return taxon;
				}
			}
		}
		return null;
	}

	/**
	 * The first call for a genus builds its set: in connected mode by querying its spec IDs and
	 * loading each through getTaxon, and in workspace mode as an empty set that putSpecies fills
	 * later. Callers get a copy.
	 */
	Set<Taxon> getTaxa(int genID) throws SQLException {
		if (taxaByGenus.get(genID) == null) {
			Set<Taxon> tSet = new HashSet<>();
			if (sbdb.isConnected()) {
				String sql = "SELECT spec_id FROM "+sbdb.DBTableName("species")+" WHERE gen_id="+genID;
				try (Statement stmt = sbdb.getDatabase().createStatement()) {
					ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
					while (rs.next()) {
						tSet.add(getTaxon(rs.getInt("spec_id")));
					}
				}
			} 
			taxaByGenus.put(genID, tSet);
		}
		return new HashSet<>(taxaByGenus.get(genID));
	}

	/**
	 * Counts only an index set that is already loaded, so 0 can also mean the genus's taxa have
	 * not been loaded yet.
	 */
	int getNTaxa(int genID) {
		if (taxaByGenus.get(genID) != null) {
			return taxaByGenus.get(genID).size();
		} else { 
			return 0;
		}
	}
	
	/**
	 * Connected only: stores the builder as a new genus row and caches the result.
	 */
	Genus addGenus(Genus.Builder builder) throws SQLException {
		if (!sbdb.isConnected()) {
			throw new IllegalStateException("Attempt to store Genus in unconnected database");
		} else {
			Genus genus = builder.store(sbdb);
			genus = putGenus(genus.getGenID(), genus);
			return genus;
		}
	}

	/**
	 * Connected only; a category with an empty mnemonic is treated as no category filter. Each
	 * result is swapped for the cached instance with the same ID, or cached if new, so callers
	 * share instances with the map.
	 */
	Genus[] lookupGenus(Genus.Builder genus) throws SQLException {
		if (!sbdb.isConnected()) {
			throw new IllegalStateException("Attempt to lookup genus in unconnected database");
		} else {
			loadCategories();
			Category cat = genus.getCategory();
			if (cat != null && cat.getMnem().isEmpty()) {
				cat = null;
			}
			Genus[] genArr = Genus.load(sbdb,
					cat != null ? cat.getMnem() : null,
					genus.getName(), genus.getSubGenus(),
					genus.getQualifier(0), genus.getQualifier(1),
					genus.getQualifier(2), genus.getQualifier(3));
			if (genArr != null) {
				for (int i=0; i<genArr.length; i++) {
					if (genera.get(genArr[i].getGenID()) != null) {
						genArr[i] = genera.get(genArr[i].getGenID());
					} else {
						putGenus(genArr[i].getGenID(), genArr[i]);
					}
				}
			}
			return genArr;
		}
	}

	/**
	 * Connected only. Genera matching the genus fields are found and cached first, then each genus
	 * is searched for matching taxa over one shared Statement, with results swapped for cached
	 * instances. The result is null when nothing matches, never an empty array.
	 */
	Taxon[] lookupSpecies(String cat_mnem, String genus, String subGenus,
			String species, String subSpecies,
			Qualifier gq1, Qualifier gq2, Qualifier gq3, Qualifier gq4, Qualifier sq1,
			Qualifier sq2, Qualifier sq3, Qualifier sq4) throws SQLException {
		if (!sbdb.isConnected()) {
			throw new IllegalStateException("Attempt to lookup species in unconnected database");
		} else {
			Genus[] genArr = Genus.load(sbdb, cat_mnem, genus, subGenus, gq1, gq2, gq3, gq4);
			if (genArr != null && genArr.length != 0) {
				for (int i=0; i<genArr.length; i++) {
					Genus loaded = genArr[i];
					if (genera.get(loaded.getGenID()) != null) {
						genArr[i] = genera.get(loaded.getGenID());
					} else {
						putGenus(loaded.getGenID(), loaded);
					}
				}
				LinkedList<Taxon> tList = new LinkedList<>();
				try (Statement stmt = sbdb.getDatabase().createStatement()) {
					for (Genus g: genArr) {
						Taxon[] tArr = Taxon.load(sbdb, stmt, g, species, subSpecies, sq1, sq2, sq3, sq4);
						if (tArr != null) {
							for (Taxon t: tArr) {
								if (taxa.get(t.getSpecID()) != null) {
									t = taxa.get(t.getSpecID());
								} else {
									putSpecies(t.getSpecID(), t);
								}
								tList.add(t);
							}
						}
					}
				}
				if (tList.isEmpty()) return null;
				return tList.toArray(new Taxon[tList.size()]);
			} else {
				return null;
			}
		}
	}

	/**
	 * The taxon must come from another model: the instance cached here under its ID is rejected.
	 * This model is searched with all eight qualifiers, an empty mnemonic is passed as null, and
	 * the first match becomes the link; no match clears the link.
	 */
	void lookupTaxonLink(Taxon taxon) throws SQLException {
		if (taxa.get(taxon.getSpecID()) != null
				&& taxa.get(taxon.getSpecID()) == taxon) {
			throw new IllegalStateException("Attempt to link taxon within same model");
		} else {
			String cat_mnem = taxon.getCatMnem().isEmpty() ? null : taxon.getCatMnem();
			Taxon[] arr = lookupSpecies(cat_mnem, 
					taxon.getGenusName(), taxon.getSubGenus(), 
					taxon.getSpecies(), taxon.getSubSpecies(), 
					taxon.getQualifier(0), taxon.getQualifier(1), 
					taxon.getQualifier(2), taxon.getQualifier(3),
					taxon.getQualifier(4), taxon.getQualifier(5), 
					taxon.getQualifier(6), taxon.getQualifier(7));
			if (arr != null) {
                taxon.setLink(arr[0]);
			} else {
				taxon.setLink(null);
			}
		}
	}

	/**
	 * Case-insensitive alphaCode match by upper-casing both sides; only the first row is used, and
	 * the taxon is loaded through getTaxon so the cached instance is returned.
	 */
	Taxon lookupTaxon(String alphaCode) throws SQLException {
		String sql = "SELECT spec_id FROM "+sbdb.DBTableName("species")
				+" WHERE ucase(alphacode)="+SB.DBString(alphaCode.toUpperCase());
		sql = sbdb.modQuery(sql);
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(sql);
			if (!rs.next()) return null;
			return getTaxon(rs.getInt("spec_id"));
		}
	}

	/**
	 * genID must be in the cache; the old name is captured before the update so the audit entry
	 * records the change from the old name to the new one.
	 */
	void updateGenus(int genID, Genus.Builder genBuilder) throws SQLException {
		Genus genus = genera.get(genID);
		String origName = ""+genus;
		genus.update(sbdb, genBuilder);
		genus.notifyListeners();
		sbdb.updateAuditTrail("GENUS","UPDATE "+origName+" ["+genID+"] to "+genus);
	}
	
	/**
	 * The original genus and name are captured before update. If the taxon moved to another genus
	 * instance, it is moved between the loaded index sets, the old genus is flagged, checked for
	 * deletion and notified, and the new genus is flagged and notified. An audit entry is written
	 * only when the string form changed.
	 */
	void updateSpecies(int specID, Taxon.Builder builder) throws SQLException, SBPermissionException {
		Taxon taxon = taxa.get(specID);
		Genus origGenus = taxon.getGenus();
		String origName = ""+taxon;
		taxon.update(sbdb, builder);
		if (origGenus != taxon.getGenus()) {
			if (taxaByGenus.get(origGenus.getGenID()) != null) {
				taxaByGenus.get(origGenus.getGenID()).remove(taxon);
			}
			origGenus.setNotifySpeciesRemoved(specID);
			checkDeleteGenus(origGenus.getGenID());
			origGenus.notifyListeners();
			if (taxaByGenus.get(taxon.getGenus().getGenID()) != null) {
				taxaByGenus.get(taxon.getGenus().getGenID()).add(taxon);
			}
			taxon.getGenus().setNotifySpeciesAdded(specID);
			taxon.getGenus().notifyListeners();
		}
		taxon.notifyListeners();
		if (!origName.equals(taxon.toString())) {
			sbdb.updateAuditTrail("TAXON", "UPDATE "+origName+" ["+specID+"] to "+taxon);
		}
	}
	
	private void loadCategories() throws SQLException {
		loadCategories(false);
	}
	
	/**
	 * force rebuilds the categories even if loaded; refreshTaxa uses this when a reloaded genus
	 * has no category.
	 */
	private void loadCategories(boolean force) throws SQLException {
		if (categories == null || force) {
			categories = new Categories(sbdb);
		}
	}
	
	List<Category> getCategories() throws SQLException {
		loadCategories();
		return categories.getList();
	}
	
	Category addCategory(String mnem, Discipline discID, String name, Color colour) throws SQLException {
		loadCategories();
		return categories.add(sbdb, mnem, discID, name, colour);
	}

	Category getCategory(String mnem) throws SQLException {
		loadCategories();
		return categories.getCategory(mnem);
	}

	Category getSuperCat(String mnem) throws SQLException {
		loadCategories();
		return categories.getSuperCat(mnem);
	}

	void deleteCategory(Category cat) throws SQLException, SBException {
		loadCategories();
		categories.delete(sbdb, cat);
	}
	
	void updateCategory(Category cat, String abr, Discipline discID, String description, Color colour) throws SQLException {
		loadCategories();
		categories.updateCat(sbdb, cat, abr, discID, description, colour);
	}
	
	void fillCatCombo(JComboBox combo, boolean mnemOnly, Discipline discID) throws SQLException {
		loadCategories();
		categories.fillCombo(combo,mnemOnly,discID);
	}

	void setCatSelection(JComboBox combo, String mnem) {
		categories.setSelection(combo,mnem);
	}
	
	void loadCatGenOcc() throws SQLException {
		loadCategories();
		categories.loadGenOcc(sbdb);
	}

	/**
	 * Workspace only; an uncached ID is ignored. With clearCat the genus is moved to the
	 * empty-mnemonic category, otherwise it keeps its own. The genus is shared, so this affects
	 * every taxon in it.
	 */
	void cleanTaxon(int specID, boolean convertCase,
			boolean clearCat, boolean spSpp) {
		if (sbdb.isConnected()) {
			throw new IllegalStateException("Attempt to clean database taxon");
		}
		Taxon taxon = taxa.get(specID);
		if (taxon == null) return;
		Category cat = clearCat ? getNullCategory() : taxon.getGenus().getCategory();
		taxon.clean(convertCase, spSpp);
		taxon.getGenus().clean(convertCase, cat);
	}
	
	/**
	 * Workspace only: finds or creates the category with an empty mnemonic, named "no_category"; a
	 * SQL failure is printed and null returned.
	 */
	private Category getNullCategory() {
		if (sbdb.isConnected()) {
			throw new IllegalStateException("Attempt to find dummy category in connected workspace");
		}
		Category cat;
		try {
			cat = getCategory("");
			if (cat == null) {
				cat = categories.add(sbdb, "", Discipline.MICRO, "no_category",Color.BLACK);
			}
			return cat;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Linear scan returning the first cached genus equal to the builder; with several equal genera
	 * the choice depends on iteration order.
	 */
	private Genus findGenus(Genus.Builder builder) {
		for (Genus g: genera.values()) {
			if (g.equalsBuilder(builder,false)) {
				return g;
			}
		}
		return null;
	}

	/**
	 * The genus must be cached; it leaves the cache only when checkDelete reports true, and an
	 * SBException is printed with the genus kept.
	 */
	void checkDeleteGenus(int genID) throws SQLException {
		Genus genus = genera.get(genID);
		if (genus == null) {
			throw new IllegalArgumentException("Attempt to delete non-loaded genus: "+genID);
		} else {
			try {
				if (genus.checkDelete(sbdb)) {
					genera.remove(genID);
				}
			} catch (SBException sbe) {
				System.out.println("WARNING: Genus not deleted: "+genus.getGenus());
			}
		}
	}
	
	/**
	 * Needs write permission, and an empty collection returns an empty set at once, with no audit
	 * entry or notification. Genus IDs are collected from cached taxa before the database delete
	 * because those taxa leave the cache afterwards. The returned set holds the genus IDs passed
	 * to Genus.deleteGenera, or is empty when deleteUnusedGenera is false.
	 */
	Collection<Integer> deleteTaxa(Collection<Integer> specIDsToDelete, boolean delFss, 
			ProgressBarMonitor prog, boolean deleteUnusedGenera) throws SQLException, SBPermissionException {
		if (!SBRestrictable.canWrite(sbdb)) {
			throw new SBPermissionException("No permission to delete taxa");
		}
		HashSet<Integer> genIDs = new HashSet<>();
		if (specIDsToDelete.isEmpty()) return genIDs;
		HashSet<Genus> iGenera = new HashSet<>();
		java.util.Iterator<Integer> it = specIDsToDelete.iterator();
		while (it.hasNext()) {
			Taxon taxon = taxa.get(it.next());
			if (taxon != null) {
				genIDs.add(taxon.getGenID());
				iGenera.add(taxon.getGenus());
			}
		}
		Taxon.deleteSpecies(sbdb, specIDsToDelete, delFss, prog);
		if (deleteUnusedGenera){
			Genus.deleteGenera(sbdb, genIDs);
		} else {
			// Clearing the set means the genus loop below removes nothing and every affected genus
			// is notified at the end instead.
			genIDs.clear();
		}
		ArrayList<String> actionNamesSpecies = new ArrayList<>();
		it = specIDsToDelete.iterator();
		while (it.hasNext()) {
			int specID = it.next();
			Taxon removed = taxa.remove(specID);
			if (removed != null) {
				removed.setNotifyDeleted();
				actionNamesSpecies.add("DELETE "+removed.toString(true, false, true)+" ["+specID+"]");
				if (taxaByGenus.get(removed.getGenID()) != null) {
					taxaByGenus.get(removed.getGenID()).remove(removed);
				}
				removed.getGenus().setNotifySpeciesRemoved(specID);
			} else {
				actionNamesSpecies.add("DELETE species  ["+specID+"]");
			}
		}
		ArrayList<String> actionNamesGenus = new ArrayList<>();
		it = genIDs.iterator();
		while (it.hasNext()) {
			int genID = it.next();
			Genus removed = genera.remove(genID);
			if (removed != null) {
				actionNamesGenus.add("DELETE "+removed.toString(true)+" ["+genID+"]");
				removed.setNotifyDeleted();
				taxaByGenus.remove(genID);
			} else {
				actionNamesGenus.add("DELETE genus  ["+genID+"]");
			}
		}
		sbdb.updateAuditTrail("TAXON", actionNamesSpecies.toArray(new String[actionNamesSpecies.size()]));
		if (!actionNamesGenus.isEmpty()) {
			sbdb.updateAuditTrail("GENUS", actionNamesGenus.toArray(new String[actionNamesGenus.size()]));
		}
		// Observable calls its observers only after setChanged, and notifyObservers clears the
		// flag again.
		setChanged();
		System.out.println("In Delete Taxa ... Notifying");
		notifyObservers();
		// Genera that were kept are notified so they can show the removed species; removed genera
		// were already flagged as deleted.
		for (Genus genus: iGenera) {
			if (!genIDs.contains(genus.getGenID())) {
				genus.notifyListeners();
			}
		}
		return genIDs;
	}

	/**
	 * Workspace only; removes from the main cache only, leaving taxaByGenus unchanged.
	 */
	void excludeTaxa(List<Taxon> toExclude) {
		assert(!sbdb.isConnected());
		for (Taxon t: toExclude) {
			taxa.remove(t.getSpecID());
		}
	}

	/**
	 * Returns at once for an empty set, then checks permission, deletes the rows, and removes each
	 * genus from the cache and the index. Every ID must be cached, because its toString is used in
	 * the audit entry.
	 */
	void deleteGenera(Set<Integer> genIDs) throws SQLException, SBPermissionException {
		if (genIDs.isEmpty()) return;
		if (!SBRestrictable.canWrite(sbdb)) {
			throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
		} else {
			Genus.deleteGenera(sbdb, genIDs);
			ArrayList<String> actionNames = new ArrayList<>();
			java.util.Iterator<Integer> it = genIDs.iterator();
			while (it.hasNext()) {
				int genID = it.next();
				Genus genus = genera.remove(genID);
				actionNames.add("DELETE "+genus.toString(true)+" ["+genID+"]");
				genus.setNotifyDeleted();
				genus.notifyListeners();
				taxaByGenus.remove(genID);
			}
			sbdb.updateAuditTrail("GENUS", actionNames.toArray(new String[actionNames.size()]));
			setChanged();
			notifyObservers();
		}
	}
	
	/**
	 * A row comes back when the genus ID is used in GROUPMBR_GENUS or in SPECIES; no row marks it
	 * unused, and it is then loaded via getGenus. The same ID is bound to both parameters.
	 */
	public Set<Genus> getUnusedGenera(Collection<Integer> genIDs) throws SQLException {
		HashSet<Genus> unused = new HashSet<>();
		String sql = "SELECT distinct gen_id from "+sbdb.DBTableName("GENUS")+" where gen_id IN("
				+ "SELECT distinct gen_id from "+sbdb.DBTableName("GROUPMBR_GENUS")+" where gen_id=?) "
						+ "OR gen_ID IN(SELECT distinct gen_id FROM "+sbdb.DBTableName("SPECIES")+" WHERE gen_id=?)";
		try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))){
			for (Integer genID: genIDs) {
				pStmt.setInt(1, genID);
				pStmt.setInt(2, genID);
				ResultSet rs = pStmt.executeQuery();
				if (!rs.next()) {
					unused.add(getGenus(genID));
				}
			}
		}
		return unused;
	}
	
	/**
	 * Runs three passes: genera, taxa, then loaded index sets. Each cached entry's database
	 * "updated" timestamp is compared with its own, and a newer or previously unknown timestamp
	 * reloads it in place, so references held elsewhere stay valid. Entries with no row are
	 * removed and setChanged is set.
	 */
	void refreshTaxa(Statement stmt) throws SQLException {
		java.util.logging.Logger logger = java.util.logging.Logger.getLogger(TaxaMap.class.getName()+" REFRESH TASK");
		logger.config("Starting genus refresh...");
		PreparedStatement pStmtGenus = sbdb.getDatabase(true).prepareStatement(
				sbdb.modQuery("SELECT updated FROM "+sbdb.DBTableName("GENUS")+" WHERE gen_id=?"));
		boolean reloadedCats = false;
		try {
			java.util.Iterator it = genera.values().iterator();
			while (it.hasNext()) {
				Genus genus = (Genus)it.next();
				pStmtGenus.setInt(1,genus.getGenID());
				ResultSet rs = pStmtGenus.executeQuery();
				if (rs.next()) {
					Date time = rs.getTimestamp("updated");
					if (time != null) {
						if (genus.getUpdated() == null || time.after(genus.getUpdated())) {
							// If the reloaded genus has no category, its category is probably new,
							// so all categories are reloaded and the genus is read again.
							Genus.load(sbdb, genus.getGenID(), stmt, genus);
							if (genus.getCategory() == null) {
								loadCategories(true);
								reloadedCats = true;
								Genus.load(sbdb, genus.getGenID(), stmt, genus);
							}
							genus.notifyListeners();
						}
					}
				} else {
					it.remove();
					taxaByGenus.remove(genus.getGenID());
					this.setChanged();
				}
			}
			// After a forced reload, other genera still hold Category objects from the old set, so
			// each takes the new object with the same mnemonic, or is reloaded when none exists.
			if (reloadedCats) {
				for (Genus genus : genera.values()) {
					Category newCat = categories.getCategory(genus.getCategory().getMnem());
					if (newCat == null) {
						//category has been fully refreshed with genus
						Genus.load(sbdb, genus.getGenID(), stmt, genus);
					} else {
						genus.updateCategory(newCat);
					}
				}
			}
		} finally {
			pStmtGenus.close();
		}
		logger.config("Notifying genus observers...");
		// Observable clears the changed flag here, so the final notifyObservers below reaches
		// observers only if the taxa pass removed something.
		this.notifyObservers(Genus.class);
		logger.config("Notified genus observers");
		
		logger.config("Starting taxa refresh...");
		PreparedStatement pStmtSpeciesUpdate = sbdb.getDatabase(true).prepareStatement(
				sbdb.modQuery("SELECT updated FROM "+sbdb.DBTableName("SPECIES")+" WHERE spec_id=?"));
		PreparedStatement pStmt = null;
		try {
			java.util.Iterator it = taxa.values().iterator();
			while (it.hasNext()) {
				Taxon taxon = (Taxon)it.next();
				pStmtSpeciesUpdate.setInt(1,taxon.getSpecID());
				ResultSet rs = pStmtSpeciesUpdate.executeQuery();
				if (rs.next()) {
					Date time = rs.getTimestamp("updated");
					if (time != null) {
						if (taxon.getSpeciesUpdated() == null || time.after(taxon.getSpeciesUpdated())) {
							if (pStmt == null) {
								pStmt = Taxon.getFillSpeciesStatement(sbdb);
							}
							Taxon.Builder builder = new Taxon.Builder();
							int genID = Taxon.fillSpecies(taxon.getSpecID(), pStmt, builder);
							builder.genus(getGenus(genID));
							// copyFields updates the existing taxon rather than replacing it in
							// the map.
							taxon.copyFields(builder);
							logger.config("Notifiying taxon observers for changed genus...");
							taxon.notifyListeners();
							logger.config("Notified taxon observers for changed genus");
						}
					}
				} else {
					it.remove();
					this.setChanged();
				}
			}
		} finally {
			pStmtSpeciesUpdate.close();
			if (pStmt != null) pStmt.close();
		}
		logger.config("Refreshing taxaByGenus...");
		try (PreparedStatement genusSelectStmt = sbdb.getDatabase(true).prepareStatement(
				sbdb.modQuery("SELECT spec_id FROM "+sbdb.DBTableName("species")+" WHERE gen_id=?"))) {
			// Only sets already loaded are rebuilt, since a missing key means the set has never
			// been requested.
			for (int genID : genera.keySet()) {
				if (taxaByGenus.get(genID) == null) {
					continue;
				}
				genusSelectStmt.setInt(1, genID);
				Set<Taxon> tSet = new HashSet<>();
				ResultSet rs = genusSelectStmt.executeQuery();
				while (rs.next()) {
					tSet.add(getTaxon(rs.getInt("spec_id")));
				}
				taxaByGenus.put(genID, tSet);
			}
		}
		logger.config("Notifying taxaMap observers...");
		this.notifyObservers();
		logger.config("Notified taxaMap observers");
	}

	/**
	 * Parses s with the static parser; on failure, notNull appends " unknown" up to three times.
	 * Example: "Globigerina" alone has no species and fails, while "Globigerina unknown" yields
	 * species "unknown". The genus gets the empty-mnemonic category, an equal cached genus is
	 * reused or a new ID is taken, and the taxon is put under specID, replacing any entry, with s
	 * recorded as its donorString.
	 */
	Taxon parse(String s, int specID, boolean notNull) {
		BuilderPair bp = TaxaMap.parse(s);
		if (bp == null) {
			if (!notNull) return null;
			int its = 3;
			String string = s;
			while (bp == null && its > 0) {
				string = string + " unknown";
				bp = TaxaMap.parse(string);
				its--;
			}
			if (bp == null) {
				throw new IllegalArgumentException("Cannot create Taxon from string: '"+s+"'");
			}
		}
		// Without loaded categories, a Categories built from null is used so that getNullCategory
		// has something to add to.
		if (categories == null) {
			try {
				categories = new Categories(null);
			} catch (SQLException sql) {sql.printStackTrace();}
		}
		Category cat = getNullCategory();
		bp.genusBuilder.category(cat);
		Genus genus = findGenus(bp.genusBuilder);
		if (genus == null) {
			genus = bp.genusBuilder.build(nextGenID());
			genus = putGenus(genus.getGenID(), genus);
		}
		bp.taxonBuilder.genus(genus);
		Taxon taxon = bp.taxonBuilder.build(specID, sbdb);
		taxon.donorString = s;
		taxa.put(specID, taxon);
		return taxon;
	}
	
	/**
	 * Workspace only; an uncached ID is ignored. An unknown mnemonic is added as MICRO in blue,
	 * and the category is applied to the shared genus through clean(false, cat).
	 */
	void setTaxonCat(int specID, String cat_mnem) {
		if (sbdb.isConnected()) {
			throw new IllegalStateException("Attempt to set taxon category in connected workspace");
		}
		Taxon taxon = taxa.get(specID);
		if (taxon == null) return;
		try {
			Category cat = categories.getCategory(cat_mnem);
			if (cat == null) {
				cat = categories.add(sbdb, cat_mnem, Discipline.MICRO, cat_mnem, Color.blue);
			}
			taxon.getGenus().clean(false, cat);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * One past the highest cached genus ID, or 1 when none are cached; for example IDs 2 and 9
	 * give 10.
	 */
	private int nextGenID() {
		int maxID = 1;
		for (Genus g: genera.values()) {
			if (g.getGenID() >= maxID) {
				maxID = g.getGenID()+1;
			}
		}
		return maxID;
	}

	/**
	 * The database merge is committed before the cache changes. Only when retainJuniorSynonym is 0
	 * is the donor removed from the cache, together with its genus if Taxon.merge reports that it
	 * deleted it. The audit entry is written in every case.
	 */
	void merge(Taxon donor, Taxon target, int targetSpecType, int retainJuniorSynonym) throws SQLException, SBException, SBPermissionException {
		boolean genusDeleted = Taxon.merge(sbdb, true,
				donor.getSpecID(), target.getSpecID(), targetSpecType, retainJuniorSynonym);
		sbdb.commit();
		if (retainJuniorSynonym == 0) {
			if (taxa.remove(donor.getSpecID()) != null) {
				this.setChanged();
			}
			if (genusDeleted) {
				genera.remove(donor.getGenID());
			}
		}
		sbdb.updateAuditTrail("TAXON",
				"MERGE "+donor+" ["+donor.getSpecID()+"] with "+target+" ["+target.getSpecID()+"]");
	}

	/* =================================================================================================================
	 * Static convenience methods for parsing Taxa from Strings
	 * ================================================================================================================= */

	public static class BuilderPair {
		/**
		 * Builders for one taxon and its genus, filled by parse or copy; the constructor rejects
		 * null for either.
		 */
		public final Taxon.Builder taxonBuilder;
		public final Genus.Builder genusBuilder;
		BuilderPair (Taxon.Builder txBuilder, Genus.Builder genBuilder) {
			if (txBuilder == null || genBuilder == null) {
				throw new IllegalArgumentException("Attempt to create BuilderPair with one or more null Builder");
			}
			taxonBuilder = txBuilder;
			genusBuilder = genBuilder;
		}
		@Override
		public String toString() {
			// Joins genus, optional subgenus, species name and optional subspecies with single
			// spaces, leaving out parts that are empty.
			String s = genusBuilder.getName();
			if (!genusBuilder.getSubGenus().isEmpty())
				s += " "+genusBuilder.getSubGenus();
			s += " "+taxonBuilder.getName();
			if (!taxonBuilder.getSubSpecies().isEmpty())
				s += " "+taxonBuilder.getSubSpecies();
			return s;
		}
	}

	/**
	 * Parses "genus [(subgenus)] species... [subspecies] [year/author...]" split on single spaces,
	 * removing qualifier markers into the builders' qualifier slots via q1 and q2. It returns null
	 * when no tokens remain after the genus or no species name results.
	 */
	public static BuilderPair parse(String s) {
		String[] arr = s.split(" ");
		// Only a string made of spaces splits to an empty array; "" gives one empty token.
		if (arr.length < 1) return null;
		Genus.Builder genBuilder = new Genus.Builder();
		Taxon.Builder txBuilder = new Taxon.Builder();
		Qualifier q1 = genBuilder.getQualifier(0);
		Qualifier q2 = genBuilder.getQualifier(1);
		int i=0;
		while (i<arr.length) {
			// Tokens that strip to nothing, being qualifiers only, are consumed until one provides
			// the genus name.
			if (genBuilder.getName().isEmpty()) {
				String stripped = TaxonQual.stripQualifiers(arr[i],q1,q2);
				if (!stripped.isEmpty()) {
					genBuilder.genusName(stripped);
				}
				i++;
			} else {
				// A token starting with "(" becomes the subgenus with every "(" removed; otherwise
				// qualifier targets move on to genus slot 1 and species slot 0 and the token is
				// left for the species loop.
				if (arr[i].startsWith("(")) {
					String subGen = arr[i].replaceAll("\\(", "");
					genBuilder.subGenus(subGen);
					i++;
				} else {
					q1 = genBuilder.getQualifier(1);
					q2 = txBuilder.getQualifier(0);
				}
				break;
			}
		}
		// Everything was consumed by the genus and subgenus, so there is no species to parse.
		if (i==arr.length) return null;
		while (i<arr.length) {
			// A token beginning or ending with the Q or QUOTE marker moves the qualifier targets
			// forward before the token is stripped.
			if (q1==genBuilder.getQualifier(1) 
					&& (arr[i].endsWith(TaxonQual.Q.toString()) || arr[i].startsWith(TaxonQual.Q.toString()))
					|| (arr[i].endsWith(TaxonQual.QUOTE.toString()) || arr[i].startsWith(TaxonQual.QUOTE.toString()))) {
				q1 = q2;
				q2 = txBuilder.getQualifier(1);
			}
			String stripped = TaxonQual.stripQualifiers(arr[i],q1,q2);
			if (q1==genBuilder.getQualifier(1) && q1.hasQuals()) {
				q1 = q2;
				q2 = txBuilder.getQualifier(1);
			}
			// Once the species has a name and its qualifier slot 1 holds qualifiers, the next word
			// is the subspecies and ends this loop; otherwise words are appended to the species
			// name.
			if (!stripped.isEmpty()) {
				if (!txBuilder.getName().isEmpty()
						&& txBuilder.getQualifier(1).hasQuals()) {
					txBuilder.subSpecies(stripped);
					i++;
					break;
				} else {
					txBuilder.speciesAdd(stripped);
					q1 = txBuilder.getQualifier(1);
					q2 = txBuilder.getQualifier(2);
				}
			}
			i++;
		}
		if (txBuilder.getName().isEmpty()) return null;
		// Remaining tokens fill year and author, with stripped qualifiers going to species slots 2
		// and 3.
		if (i<arr.length) {
			q1 = txBuilder.getQualifier(2);
			q2 = txBuilder.getQualifier(3);
			for (; i<arr.length; i++) {
				String stripped = TaxonQual.stripQualifiers(arr[i],q1,q2);
				if (!stripped.isEmpty()) {
					// A year is taken only when digits are followed by another character: "1826,"
					// gives year 1826 and author text ","; a token of digits alone is added to the
					// author unchanged.
					if (Character.isDigit(stripped.charAt(0))) {
						for (int j=0; j<stripped.length(); j++) {
							if (!Character.isDigit(stripped.charAt(j))) {
								txBuilder.year(Integer.parseInt(stripped.substring(0,j)));
								stripped = stripped.substring(j);
								break;
							}
						}
					}
					if (!stripped.isEmpty()) {
						txBuilder.author((txBuilder.getAuthor().isEmpty()
														? "" : txBuilder.getAuthor()+" ")+stripped);
					}
				}
			}
		}
		return new BuilderPair(txBuilder, genBuilder);
	}

	/**
	 * Builder copies of an existing taxon and its genus, with the genus's category set explicitly
	 * on the genus builder.
	 */
	public static BuilderPair copy(Taxon taxon) {
		Genus.Builder genBuilder = Genus.Builder.copyOf(taxon.getGenus());
		genBuilder.category(taxon.getGenus().getCategory());
		Taxon.Builder txBuilder = Taxon.Builder.copyOf(taxon);
		return new BuilderPair(txBuilder, genBuilder);
	}
	
	/* ===============================================================================
	 * XML PARSING METHODS
	 * =============================================================================== */
	
	Taxon parseTaxon(Element xml, ZipFile zip) throws SBException, SQLException {
		// Builds a workspace taxon from an XML element: GenusID and SpeciesID are required and
		// parsed as integers, optional children fill the qualifier, name, code, author, notes and
		// reference fields, and addTaxon creates it under those IDs.
		String cat_mnem = "";
		String strg;
		Genus.Builder genBuilder = new Genus.Builder();
		Taxon.Builder txBuilder = new Taxon.Builder();
		if ((strg = xml.getChildText("Category")) != null) {
			cat_mnem = strg;
		}
		// Missing IDs raise SBException; non-numeric text makes parseInt throw
		// NumberFormatException.
		String strgID = xml.getChildTextNormalize("GenusID");
		if (strgID == null) {
			throw new SBException("ID null in XML - invalid");
		}
		int genID = Integer.parseInt(strgID);
		strgID = xml.getChildTextNormalize("SpeciesID");
		if (strgID == null) {
			throw new SBException("ID null in XML - invalid");
		}
		int specID = Integer.parseInt(strgID);
		txBuilder.species(xml.getChildText("Species"));
		genBuilder.genusName(xml.getChildText("Genus"));
		if ((strg = xml.getChildText("GQ1")) != null) {
			genBuilder.qual(0, strg);
		}
		if ((strg = xml.getChildText("GQ2")) != null) {
			genBuilder.qual(1, strg);
		}
		if ((strg = xml.getChildText("GQ3")) != null) {
			genBuilder.qual(2, strg);
		}
		if ((strg = xml.getChildText("GQ4")) != null) {
			genBuilder.qual(3, strg);
		}
		if ((strg = xml.getChildText("SubGenus")) != null) {
			genBuilder.subGenus(strg);
		}
		if ((strg = xml.getChildText("SQ1")) != null) {
			txBuilder.qual(4, strg);
		}
		if ((strg = xml.getChildText("SQ2")) != null) {
			txBuilder.qual(5, strg);
		}
		if ((strg = xml.getChildText("SQ3")) != null) {
			txBuilder.qual(6, strg);
		}
		if ((strg = xml.getChildText("SQ4")) != null) {
			txBuilder.qual(7, strg);
		}
		if ((strg = xml.getChildText("SubSpecies")) != null) {
			txBuilder.subSpecies(strg);
		}
		if ((strg = xml.getChildText("Alphacode")) != null) {
			txBuilder.alphaCode(strg);
		}
		if ((strg = xml.getChildText("Author")) != null) {
			txBuilder.author(strg);
		}
		if ((strg = xml.getChildText("Notes")) != null) {
			txBuilder.notes(strg);
		}
		if ((strg = xml.getChildText("Reference")) != null) {
			txBuilder.reference(strg);
		}
		strgID = xml.getChildTextNormalize("Year");
		if (strgID != null) {
			txBuilder.year(Integer.parseInt(strgID));
		}
		// addTaxon throws in connected mode, so XML import works only into a workspace.
		Taxon taxon = addTaxon(txBuilder, genBuilder, cat_mnem, specID, genID);
		// Donor strings are built from the finished taxon, with and without the author, for later
		// matching by getTaxon(String, int).
		taxon.donorString = taxon.toString(true,false);
		taxon.noAuthorDonorString = taxon.toString(false,false);
		// Each ImageSet element becomes one ImageSet whose images are inserted in document order
		// at indices from 0; wsImages is created on first use.
		java.util.Iterator its = xml.getDescendants(new ElementFilter("ImageSet"));
		while (its.hasNext()) {
			Element xmlImageSet = (Element)its.next();
			java.util.Iterator it = xmlImageSet.getDescendants(new ElementFilter("Image"));
			int imageIndex = 0;
			if (taxon.wsImages == null) {
				taxon.wsImages = new LinkedList<>();
			}
			ImageSet imageSet = new ImageSet(sbdb);
			while (it.hasNext()) {
				imageSet.insert(imageIndex++, new SBImage(sbdb, (Element)it.next(),zip));
			}
			taxon.wsImages.add(imageSet);
		}
		return taxon;
	}
	
	/**
	 * Reads the same genus fields as parseTaxon. An ID already cached must match the parsed genus
	 * and returns the cached instance, while a mismatch throws SBException.
	 */
	Genus parseGenus(Element xml, ZipFile zip) throws SBException, SQLException {
		String cat_mnem = "";
		String strg;
		Genus.Builder genBuilder = new Genus.Builder();
		if ((strg = xml.getChildText("Category")) != null) {
			cat_mnem = strg;
		}
		String strgID = xml.getChildTextNormalize("GenusID");
		if (strgID == null) {
			throw new SBException("ID null in XML - invalid");
		}
		int genID = Integer.parseInt(strgID);
		genBuilder.genusName(xml.getChildText("Genus"));
		if ((strg = xml.getChildText("GQ1")) != null) {
			genBuilder.qual(0, strg);
		}
		if ((strg = xml.getChildText("GQ2")) != null) {
			genBuilder.qual(1, strg);
		}
		if ((strg = xml.getChildText("GQ3")) != null) {
			genBuilder.qual(2, strg);
		}
		if ((strg = xml.getChildText("GQ4")) != null) {
			genBuilder.qual(3, strg);
		}
		if ((strg = xml.getChildText("SubGenus")) != null) {
			genBuilder.subGenus(strg);
		}
		
		if (genera.get(genID) != null) {
			genBuilder.category(getCategory(cat_mnem));
			if (!genera.get(genID).equalsBuilder(genBuilder, false)) {
				throw new SBException("Mismatching genera in workspace with ID "+genID);
			} else {
				return genera.get(genID);
			}
		} else {
			// addGenus may still return a different cached genus that equals the builder, or use
			// another ID if this one is taken.
			return addGenus(genBuilder, cat_mnem, genID);
		}
	}

	/**
	 * Workspace only: links each unlinked workspace taxon to its first match in db. An empty
	 * mnemonic searches without a category, and a mnemonic unknown to db either drops the filter
	 * or skips the taxon, depending on ignoreUnknownCategories.
	 */
	void matchTaxa(SBdb db, boolean ignoreUnknownCategories) throws SQLException {
		assert(!sbdb.isConnected());
		for (Taxon wsTx : taxa.values()) {
			if (wsTx.getLink() == null) {
				String cat_mnem = wsTx.getCatMnem();
				if (cat_mnem.isEmpty()) {
					cat_mnem = null;
				} else if (db.getCategory(wsTx.getCatMnem()) == null) {
					if (ignoreUnknownCategories) {
						cat_mnem = null;
					} else {
						continue;
					}
				}
				assert (cat_mnem == null || !cat_mnem.isEmpty());
				Taxon[] txArr = db.lookupSpecies(cat_mnem,
						wsTx.getGenus().getGenus(),
						wsTx.getGenus().getSubGenus(), wsTx.getSpecies(),
						wsTx.getSubSpecies(), wsTx.getGenus().getQ1(),
						wsTx.getGenus().getQ2(), wsTx.getGenus().getQ3(),
						wsTx.getGenus().getQ4(), wsTx.getQ1(), wsTx.getQ2(),
						wsTx.getQ3(), wsTx.getQ4());
				// First fallback, for a multi-word species without a subspecies and not starting
				// "sp.": the first word is the species and the rest the subspecies, so "alpha beta
				// gamma" searches species "alpha" and subspecies "beta gamma".
				if (txArr == null && wsTx.getSpecies() != null && !wsTx.getSpecies().isEmpty() && !wsTx.getSpecies().startsWith("sp.") && 
						(wsTx.getSubSpecies() == null || wsTx.getSubSpecies().isEmpty())) {
					String[] s = wsTx.getSpecies().split("\\s+");
					if (s.length > 1) {
						String species = s[0];
						int l = 1;
						String subSpec = s[l++];
						while (l < s.length) {
							subSpec += " " + s[l++];
						}
						txArr = db.lookupSpecies(cat_mnem,
								wsTx.getGenus().getGenus(),
								wsTx.getGenus().getSubGenus(), species,
								subSpec, wsTx.getGenus().getQ1(),
								wsTx.getGenus().getQ2(),
								wsTx.getGenus().getQ3(),
								wsTx.getGenus().getQ4(), wsTx.getQ1(),
								wsTx.getQ2(), wsTx.getQ3(), wsTx.getQ4());
					}
				} else if (txArr == null && wsTx.getSpecies() != null && !wsTx.getSpecies().isEmpty() && wsTx.getSubSpecies() != null && !wsTx.getSubSpecies().isEmpty()) {
					// Second fallback joins species and subspecies into one species name with an
					// empty subspecies.
					String species = wsTx.getSpecies() + " " + wsTx.getSubSpecies();
					txArr = db.lookupSpecies(cat_mnem,
							wsTx.getGenus().getGenus(),
							wsTx.getGenus().getSubGenus(), 
							species,
							"", wsTx.getGenus().getQ1(),
							wsTx.getGenus().getQ2(), wsTx.getGenus().getQ3(),
							wsTx.getGenus().getQ4(), wsTx.getQ1(),
							wsTx.getQ2(), wsTx.getQ3(), wsTx.getQ4());
				}
				if (txArr != null) {
					Taxon dbTaxon = txArr[0];
					wsTx.setLink(dbTaxon);
					// Called on the matched database taxon right after linking; its result is not
					// used here.
					dbTaxon.hasTypeImage();
				}
			}
		}
	}
	
	/**
	 * Workspace only: each genus must be the instance cached under its ID. Unlinked genera are
	 * searched in db with the category handling of matchTaxa, and the first match becomes the
	 * link; a category mnemonic that differs from the match is only printed.
	 */
	void matchGenera(SBdb db, Collection<Genus> toMatch, boolean ignoreCategory) throws SQLException {
		assert(!sbdb.isConnected());
		for (Genus genus: toMatch) {
			if (getGenus(genus.getGenID()) != genus) {
				throw new IllegalArgumentException("Genus mismatch with ID: "+genus.getGenID());
			}
			if (genus.getLink() == null) {
				Genus.Builder genBuilder = Genus.Builder.copyOf(genus);
				String cat_mnem = genus.getCategory() != null ? genus.getCategory().getMnem() : "";
				if (cat_mnem.isEmpty()) {
					genBuilder.category(null);
				} else if (db.getCategory(cat_mnem) == null) {
					if (ignoreCategory) {
						genBuilder.category(null);
					} else {
						continue;
					}
				} else {
					genBuilder.category(genus.getCategory());
				}
				Genus[] genArr = db.lookupGenus(genBuilder);
				if (genArr != null) {
					if (!genArr[0].getCategory().getMnem().equals(cat_mnem)) {
						System.out.println(cat_mnem);
					}
					genus.setLink(genArr[0]);
				}
			}
		}
	}


}
