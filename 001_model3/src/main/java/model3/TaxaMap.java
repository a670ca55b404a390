/*
 * Keeps in-memory maps of taxa, genera and categories for one SBdb and serves them through the
 * category, genus and taxon service interfaces. When the SBdb is connected, a lookup that misses
 * the maps queries the database tables, builds model objects through their builders and caches
 * them, mostly with putIfAbsent so that one instance per ID wins. When it is unconnected, the maps
 * are the whole store and new IDs come from scanning for the highest cached key. Writes go to the
 * database first, then the maps are adjusted, listeners are notified and audit trail text is
 * recorded. Copy, link and match methods move taxa and genera between a workspace instance and a
 * database instance of this class.
 */
package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.image.ImageRecord;
import com.valdetix.model3.image.TaxonImageSet;
import com.valdetix.model3.taxon.CategoryService;
import com.valdetix.model3.taxon.GenusService;
import com.valdetix.model3.taxon.GenusServiceListener;
import com.valdetix.model3.taxon.Qualifier;
import com.valdetix.model3.taxon.SearchMode;
import com.valdetix.model3.taxon.TaxonFactory;
import com.valdetix.model3.taxon.TaxonQual;
import com.valdetix.model3.taxon.TaxonService;
import com.valdetix.model3.taxon.TaxonServiceListener;
import com.valdetix.model3.taxon.process.TaxonAdd;
import com.valdetix.model3.validation.SbugsValidator;
import com.valdetix.util.process.AbstractMultiStageProcess;
import com.valdetix.util.process.ProgressMonitor;

import java.awt.Color;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

import model3.exception.SuppressedSQLException;
import model3.taxa.TaxonListener;

import org.apache.commons.lang3.StringUtils;

import util.ColourUtils;
import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.exception.StackError;
import util.listener.WeakListenerList;

/**
 * Also acts as a TaxonListener: putSpecies registers it on each taxon it inserts, so detail
 * changes on those taxa are passed on to the taxon service listeners.
 */
public class TaxaMap implements CategoryService, GenusService, TaxonService, TaxonListener {
    /**
     * Owning model, never null after construction. Its isConnected() state decides whether this
     * map reads and writes the database or works as a self-contained workspace store.
     */
    private final SBdb sbdb;
    /**
     * Taxa keyed by species ID. It holds only the taxa loaded or created so far, not necessarily
     * every row of the species table.
     */
    private final ConcurrentHashMap<Integer, Taxon> taxa;

    /**
     * Genera keyed by genus ID, filled on demand like the taxa map.
     */
    private final ConcurrentHashMap<Integer, Genus> genera;
    /**
     * Per-genus taxon sets, present only for genus IDs that getTaxa(int) has filled. A missing key
     * means "not cached", not "no taxa", which is why callers check for null before adding or
     * removing. The inner sets are plain HashSets.
     */
    private final Map<Integer, Set<Taxon>> taxaByGenus;

    /**
     * Categories keyed by mnemonic. The field stays null until loadCategories runs, so code that
     * reads it directly (getCategoryList, findCategory, copyToDataBase) relies on an earlier load.
     */
    private ConcurrentHashMap<String, Category> categories;

    /**
     * Rejects a null model. The categories map is left null so that it loads lazily on first use.
     */
    TaxaMap(SBdb sbdb) {
        this.taxa = new ConcurrentHashMap<>();
        this.genera = new ConcurrentHashMap<>();
        this.taxaByGenus = new ConcurrentHashMap<>();
        if (sbdb == null) {
            throw new IllegalArgumentException("Attempt to construct TaxaMap with no model");
        }
        this.sbdb = sbdb;
    }

    /**
     * Returns a new list over the current model taxa. Later map changes do not affect the list,
     * but the elements are the cached instances themselves.
     */
    List<Taxon> getTaxa() {
        return new LinkedList<>(taxa.values());
    }

    /**
     * Exposes domain copies made through getTaxonCopy rather than the model objects, in map
     * iteration order, as the unmodifiable list from toList().
     */
    @Override
    public List<com.valdetix.model3.taxon.Taxon> getAllTaxa() {
        return taxa.values().stream().map(Taxon::getTaxonCopy)
                .toList();
    }

    /**
     * Checks by value through the map's containsValue, which is a scan over the values rather than
     * a key lookup.
     */
    public boolean hasTaxon(Taxon taxon) {
        return this.taxa.containsValue(taxon);
    }

    /**
     * Lets the two-argument overload create and close its own fill statement.
     */
    Taxon getTaxon(int specID) throws SQLException {
        return getTaxon(specID, null);
    }

    /**
     * Returns the cached taxon. When connected, it otherwise fills a builder from the species row,
     * attaches a copy of the genus (loaded on demand) and caches the result. Returns null when
     * unconnected and not cached, or when the fill reports genus ID 0. A statement passed in stays
     * owned by the caller; only a statement created here is closed in the finally block.
     */
    Taxon getTaxon(int specID, PreparedStatement speciesFillStatement) throws SQLException {
        Taxon taxon = taxa.get(specID);
        if (taxon == null && sbdb.isConnected()) {
            boolean createdStatement = false;
            try {
                if (speciesFillStatement == null) {
                    speciesFillStatement = Taxon.getFillSpeciesStatement(sbdb);
                    createdStatement = true;
                }
                Taxon.Builder tBuilder = new Taxon.Builder();
                int genID = Taxon.fillSpecies(specID, speciesFillStatement, tBuilder);
                // A zero genus ID from fillSpecies is treated as "no such species": null is
                // returned and nothing is cached.
                if (genID == 0) {
                    return null;
                }
                // The taxon holds a domain copy of the shared genus, not the model genus object.
                tBuilder.genus(getGenus(genID).getGenusCopy());
                taxon = tBuilder.build(specID, sbdb);
                // If another caller cached this ID first, putSpecies returns that instance and
                // this one is discarded.
                taxon = putSpecies(specID, taxon);
            } finally {
                if (createdStatement) {
                    speciesFillStatement.close();
                }
            }
        }
        return taxon;
    }

    /**
     * Wraps SQL failures in the unchecked SuppressedSQLException without rollback, since only
     * reads happen here. A missing taxon becomes an empty Optional.
     */
    @Override
    public Optional<com.valdetix.model3.taxon.Taxon> findTaxon(int specID) {
        try {
            Taxon taxon = getTaxon(specID);
            return Optional.ofNullable(taxon != null ? taxon.getTaxonCopy() : null);
        } catch (SQLException e) {
            throw SuppressedSQLException.withoutRollback(e);
        }
    }

    /**
     * Workspace-only lookup-or-create. It returns the first cached taxon equal to the builder;
     * otherwise it builds a new taxon under one past the highest species ID seen, starting at 1.
     * For example, with IDs 3 and 7 cached and no match, the new taxon gets ID 8.
     */
    Taxon getTaxon(Taxon.Builder builder) {
        if (sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to get Taxon by builder");
        }
        int maxSpecID = 1;
        for (Taxon taxon : taxa.values()) {
            if (taxon.equalsBuilder(builder)) {
                return taxon;
            }
            if (taxon.getSpecID() >= maxSpecID) {
                maxSpecID = taxon.getSpecID() + 1;
            }
        }
        Taxon newTaxon = builder.build(maxSpecID, sbdb);
        newTaxon = putSpecies(maxSpecID, newTaxon);
        return newTaxon;
    }

    /**
     * Resolves free text to a taxon. It parses the name, looks for an existing species while
     * ignoring the genus category, and if none is found adds the taxon only when exactly one genus
     * matches. Returns null for an unparsable name and for zero or several matching genera. The
     * add path goes through the domain addTaxon, which requires a connected model.
     */
    Taxon getTaxonFromName(String taxonName) throws SQLException {
        com.valdetix.model3.taxon.Taxon parsed = TaxonFactory.parse(taxonName);
        if (parsed == null) {
            return null;
        }
        // match the species without restricting the genus category
        parsed.getGenus()
                .setCategory(null);
        List<com.valdetix.model3.taxon.Taxon> matches = findMatchingTaxa(parsed, null, SearchMode.LOOKUP);
        if (!matches.isEmpty()) {
            // Takes the first of the sorted matches. findMatchingTaxa has already cached it, so
            // the map lookup returns the model instance.
            return taxa.get(matches.get(0).getSpecID());
        }
        loadCategories();
        // else find matching genus
        List<com.valdetix.model3.taxon.Genus> matchingGenera = findMatchingGenera(parsed.getGenus(),
                SearchMode.LOOKUP);
        if (matchingGenera.size() == 1) {
            // Points the parsed taxon at the single matched genus copy so that the stored species
            // uses that genus's ID.
            parsed.setGenus(matchingGenera.get(0));
            // we found a unique genus, so add the taxon as a new one
            return getTaxon(addTaxon(parsed).getSpecID());
        }
        // either no matching genus or more than one, return null
        return null;
    }

    /**
     * Lets Genus.load work without a caller-supplied statement.
     */
    Genus getGenus(int genID) throws SQLException {
        return getGenus(genID, null);
    }

    /**
     * Returns the cached genus, or, when connected, loads it by ID (passing through the optional
     * statement) and caches it through putGenus. Returns null when unconnected and not cached, or
     * when Genus.load finds nothing.
     */
    Genus getGenus(int genID, Statement stmt) throws SQLException {
        Genus genus = genera.get(genID);
        if (genus == null && sbdb.isConnected()) {
            genus = Genus.load(sbdb, genID, stmt, null);
            if (genus != null) {
                genus = putGenus(genID, genus);
            }
        }
        return genus;
    }

    /**
     * Same Optional and unchecked-exception wrapping as findTaxon, for genera.
     */
    @Override
    public Optional<com.valdetix.model3.taxon.Genus> findGenus(int genID) {
        try {
            Genus modelGen = getGenus(genID);
            return Optional.ofNullable(modelGen != null ? modelGen.getGenusCopy() : null);
        } catch (SQLException e) {
            throw SuppressedSQLException.withoutRollback(e);
        }
    }

    /**
     * First-wins insertion: putIfAbsent keeps any genus already under the ID. A different instance
     * already present is returned in place of the argument if compareTo reports it equal;
     * otherwise the replacement is refused with IllegalArgumentException. Callers must continue
     * with the returned instance.
     */
    private Genus putGenus(int genID, Genus genus) {
        if (genus == null) {
            throw new IllegalArgumentException("Attempt to put null genus for ID: " + genID);
        }
        Genus existing = genera.putIfAbsent(genID, genus);
        if (existing != null && existing != genus) {
            if (existing.compareTo(genus) != 0) {
                throw new IllegalArgumentException("Attempt to replace genus with ID=" + genID + " in workspace: " +
                        existing + " with: " + genus);
            }
            return existing;
        }
        return genus;
    }

    /**
     * Same first-wins insertion as putGenus. A different existing taxon is refused only when
     * compareTo is greater than zero; otherwise the existing one is returned. Only a newly
     * inserted taxon gets this map as listener and joins its genus set, and only if that set is
     * already cached.
     */
    private Taxon putSpecies(int specID, Taxon species) {
        if (species == null) {
            throw new IllegalArgumentException("Attempt to put null genus for ID: " + specID);
        }
        Taxon existing = taxa.putIfAbsent(specID, species);
        if (existing != null && existing != species) {
            if (existing.compareTo(species) > 0) {
                throw new IllegalArgumentException(
                        "Attempt to replace taxon with ID=" + specID + " in workspace: " + existing + " with: " +
                                species);
            }
            return existing;
        }
        species.registerListener(this);
        if (taxaByGenus.get(species.getGenID()) != null) {
            taxaByGenus.get(species.getGenID())
                       .add(species);
        }
        return species;
    }

    /**
     * Workspace-only removal of the given taxa from the ID map by species ID. Nothing is written
     * to storage and no listener is notified.
     */
    void excludeTaxa(List<Taxon> toExclude) {
        if (sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to remove species from connected database");
        }
        for (Taxon t : toExclude) {
            taxa.remove(t.getSpecID());
        }
    }

    /**
     * Loads each genus and species that has an occurrence row for the given well, in one join of
     * the species, genus and occurrence tables. getColumnString prefixes columns with g_ and s_ so
     * that both tables' same-named columns can be read from one row. Rows whose IDs are already
     * cached are skipped, so in-memory edits are kept.
     */
    void loadTaxa(int wellID) throws SQLException {
        loadCategories();
        // genus and species columns are loaded together, as several species may share a genus
        String sql = "SELECT " + getColumnString(Genus.getSelectColumns(), "g") + "," +
                getColumnString(Taxon.getSelectColumns(), "s");
        sql += " FROM " + sbdb.DBTableName("species") + " s,";
        sql += sbdb.DBTableName("genus") + " g, ";
        sql += sbdb.DBTableName("taxonocc") + " t ";
        sql += "WHERE g.gen_id=s.gen_id AND s.spec_id=t.spec_id AND t.well_id=" + wellID;
        try (Statement stmt = sbdb.getDatabase()
                                  .createStatement()) {
            // Asks the driver to fetch 500 rows per round trip.
            stmt.setFetchSize(500);
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                try {
                    int genID = rs.getInt("g_gen_id");
                    // Several species rows can share a genus, so the genus is built only on the
                    // first such row and taken from the map afterwards.
                    Genus genus = genera.get(genID);
                    if (genus == null) {
                        Genus.Builder genBuilder = Genus.getBuilderFromResultSet(rs, genID, this);
                        genus = genBuilder.build(genID, this);
                        genus = putGenus(genID, genus);
                    }
                    // Every species on this row receives the same domain copy of the genus.
                    com.valdetix.model3.taxon.Genus dGen = genus.getGenusCopy();
                    // now find species
                    int specID = rs.getInt("s_spec_id");
                    Taxon taxon = taxa.get(specID);
                    if (taxon == null) {
                        Taxon.Builder builder = Taxon.getBuilderFromResultSet(rs, specID);
                        builder.genus(dGen);
                        putSpecies(specID, builder.build(specID, sbdb));
                    }
                } catch (RuntimeException re) {
                    StackError.showStackError("Failed to load species: ", re);
                }
            }
        }
    }

    /**
     * Connected-only insert. The builder stores the taxon, the stored model is cached under its
     * own species ID, the transaction is committed and a copy is returned. An SQL failure rolls
     * back through withRollback; a permission failure is rethrown unchecked.
     */
    @Override
    public com.valdetix.model3.taxon.Taxon addTaxon(com.valdetix.model3.taxon.Taxon taxon)
            throws SuppressedSQLException {
        if (!sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to store Taxon in unconnected database");
        }
        Taxon.Builder builder = new Taxon.Builder(taxon);
        try {
            Taxon t = builder.store(sbdb);
            t = putSpecies(t.getSpecID(), t);
            sbdb.commit();
            return t.getTaxonCopy();
        } catch (SQLException sql) {
            throw SuppressedSQLException.withRollback("Error storing Taxon", sql, sbdb);
        } catch (SBPermissionException pe) {
            throw new RuntimeException(pe);
        }
    }

    /**
     * Workspace-only creation with a caller-chosen species ID, which must be positive. The genus
     * is found or created through addGenus, which may use genID. The taxon then goes through
     * putSpecies, so a taxon already under specID can be returned instead of the new one.
     */
    Taxon addTaxon(Taxon.Builder txBuilder, Genus.Builder genBuilder, String cat_mnem, int specID, Integer genID) {
        if (sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to add Taxon to connected workspace");
        }
        if (specID <= 0) {
            throw new IllegalArgumentException("Attempt to add taxon to workspace with ID: " + specID);
        }
        // handle genus
        com.valdetix.model3.taxon.Genus genus = addGenus(genBuilder, cat_mnem, genID).getGenusCopy();
        txBuilder.genus(genus);
        // handle species
        Taxon taxon = txBuilder.build(specID, sbdb);
        taxon = putSpecies(specID, taxon);
        return taxon;
    }

    /**
     * Resolves the category first. A null mnemonic becomes empty; an unknown empty one maps to the
     * placeholder category; an unknown non-empty one is created as a MICRO category named after
     * its mnemonic, in blue. Then a cached genus equal to the builder is reused. Otherwise the
     * requested ID is used if it is positive and free, else the next free ID; for example, genID
     * 12 with 12 already cached falls back to nextGenID.
     */
    private Genus addGenus(Genus.Builder genBuilder, String cat_mnem, Integer genID) {
        if (sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to add Taxon to connected workspace");
        }
        com.valdetix.model3.taxon.Category cat = null;
        try {
            if (cat_mnem == null) {
                cat_mnem = "";
            }
            Category model3Cat = getCategory(cat_mnem);
            if (model3Cat == null) {
                if (cat_mnem.isEmpty()) {
                    cat = getNullDomainCategory();
                } else {
                    cat = addStoredCategory(cat_mnem, Discipline.MICRO, cat_mnem, Color.blue).getCategoryCopy();
                }
            } else {
                cat = model3Cat.getCategoryCopy();
            }
            genBuilder.genus.setCategory(cat);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        Genus genus = findGenus(genBuilder);
        if (genus == null) {
            // find either genID passed in, or nextGenID
            int id;
            // A null, zero or negative genID, or one already taken, all fall through to nextGenID.
            if (genID != null && genID > 0 && genera.get(genID) == null) {
                id = genID;
            } else {
                id = nextGenID();
            }
            genus = genBuilder.build(id, this);
            genus = putGenus(genus.getGenID(), genus);
        }
        return genus;
    }

    /**
     * Copies a database taxon into this workspace under the same species ID, unless one is already
     * cached there. When its genus is not cached yet, the genus is copied under its database ID as
     * well, after its category is created in the workspace if missing. The workspace copy is
     * linked back to the database taxon.
     */
    Taxon copyToWorkspace(Taxon dbTaxon, SBdb db) throws SQLException, SBException {
        // This map must be the unconnected workspace side and the source model must be connected.
        if (sbdb.isConnected() || !db.isConnected()) {
            throw new IllegalArgumentException("Attempt to copy Taxon to connected workspace");
        }
        Taxon taxon = taxa.get(dbTaxon.getSpecID());
        if (taxon == null) {
            Genus genus = genera.get(dbTaxon.getGenus()
                                            .getGenID());
            if (genus == null) {
                Category dbCat = db.getCategory(dbTaxon.getGenus()
                                                       .getCategoryMnemonic());
                // Categories are matched by mnemonic, so an existing workspace category with that
                // mnemonic is reused as it is.
                Category wsCat = getCategory(dbCat.getMnem());
                if (wsCat == null) {
                    wsCat = addStoredCategory(dbCat.getMnem(), dbCat.getDisc(), dbCat.getName(), dbCat.getColour());
                }
                Genus.Builder wsGenBuilder = Genus.Builder.copyOf(dbTaxon.getGenus());
                Audit.fillWorkspace(dbTaxon.getGenus()
                                           .getAudit(), db, sbdb); // fill audit info

                // The workspace genus keeps the database genus ID, so later lookups by that ID
                // find it.
                genus = wsGenBuilder.build(dbTaxon.getGenus()
                                                  .getGenID(), this);
                genus = putGenus(genus.getGenID(), genus);
            }
            Taxon.Builder builder = Taxon.Builder.copyOf(dbTaxon);
            builder.genus(genus.getGenusCopy());
            // Reference, notes and URL are not carried into the workspace copy.
            builder.reference(null)
                   .notes(null)
                   .url(null);
            Audit.fillWorkspace(dbTaxon.getAudit(), db, sbdb); // fill audit info
            taxon = builder.build(dbTaxon.getSpecID(), sbdb);
            // The link records which database taxon this copy came from; matchTaxon leaves linked
            // taxa alone.
            taxon.setLink(dbTaxon);
            taxon = putSpecies(taxon.getSpecID(), taxon);
        }
        return taxon;
    }

    /**
     * Genus-only counterpart: fillCategory ensures the category exists locally, then the genus is
     * copied under its database ID unless already cached. Unlike the taxon version, no link is
     * set.
     */
    Genus copyToWorkspace(Genus dbGenus, SBdb db) throws SQLException, SBException {
        if (sbdb.isConnected() || !db.isConnected()) {
            throw new IllegalArgumentException("Attempt to copy Genus to connected workspace");
        }
        Genus genus = genera.get(dbGenus.getGenID());
        if (genus == null) {
            fillCategory(dbGenus.getCategory(), db);
            Genus.Builder wsGenBuilder = Genus.Builder.copyOf(dbGenus);
            Audit.fillWorkspace(dbGenus.getAudit(), db, sbdb); // fill audit info
            genus = wsGenBuilder.build(dbGenus.getGenID(), this);
            genus = putGenus(genus.getGenID(), genus);
        }
        return genus;
    }

    /**
     * Returns the workspace category with the same mnemonic, creating it from the database
     * category's discipline, name and colour when it is missing.
     */
    Category fillCategory(com.valdetix.model3.taxon.Category dbCat, SBdb db) throws SQLException {
        if (sbdb.isConnected() || !db.isConnected()) {
            throw new IllegalArgumentException("Attempt to copy Genus to connected workspace");
        }
        Category wsCat = getCategory(dbCat.getMnemonic());
        if (wsCat == null) {
            wsCat = addStoredCategory(dbCat.getMnemonic(), dbCat.getDiscipline(), dbCat.getName(), dbCat.getColour());
        }
        return wsCat;
    }

    /**
     * Connected-only copy of a workspace taxon into the database. It builds fresh domain taxon and
     * genus objects with ID 0 and database-side audit info, gives the genus the passed category,
     * and runs TaxonAdd without confirmation prompts. On success, a reused database genus is told
     * a species was added and the workspace taxon is linked to the database taxon. The process
     * result is returned either way.
     */
    AbstractMultiStageProcess.ProcessResult copyToDataBase(com.valdetix.model3.taxon.Taxon domainWsTaxon, SBdb ws,
            com.valdetix.model3.taxon.Category category) {
        if (!sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to copy Taxon to unconnected database");
        }
        // The category must be among the loaded database categories; the map is read directly
        // here.
        if (categories.get(category.getMnemonic()) == null) {
            // the category does not exist in the database
            throw new IllegalArgumentException(
                    "Could not copy taxon because category '" + category + "' was not recognised.");
        }

        // we copy the taxon
        com.valdetix.model3.taxon.Taxon taxonToAdd = new com.valdetix.model3.taxon.Taxon(0,
                Audit.createDbAuditImpl(sbdb, ws, domainWsTaxon.getAudit()));
        // copyLink false keeps the workspace taxon's link off the database copy.
        com.valdetix.model3.taxon.Taxon.copyFields(taxonToAdd, domainWsTaxon, /*copyLink*/ false);

        // we copy the genus
        com.valdetix.model3.taxon.Genus domainWsGenus = domainWsTaxon.getGenus();
        com.valdetix.model3.taxon.Genus genusToAdd = new com.valdetix.model3.taxon.Genus(0,
                Audit.createDbAuditImpl(sbdb, ws, domainWsGenus.getAudit()));
        com.valdetix.model3.taxon.Genus.copyFields(genusToAdd, domainWsGenus, /*copyLink*/ false);

        // we set the category
        genusToAdd.setCategory(category);

        taxonToAdd.setGenus(genusToAdd);

        // add the taxon to the database
        TaxonAdd process = TaxonAdd.attemptAddWithoutConfirmations(this, this, taxonToAdd);
        if (process.succeeded()) {
            com.valdetix.model3.taxon.Genus existingMatchingGenus = process.getExistingMatchingGenus();
            // A non-null existing genus means the process matched a database genus rather than
            // creating one, so that genus's listeners hear about the new species.
            if (existingMatchingGenus != null) {
                // we are adding a taxon to an already existing genus in the database
                Genus modelGenus = genera.get(existingMatchingGenus.getGenID());
                modelGenus.setNotifySpeciesAdded(process.getSpecID());
                modelGenus.notifyListeners();
            }
            // link the workspace taxon to the added database taxon
            Taxon dbModelTaxon = taxa.get(process.getSpecID());

            try {
                // The workspace side is reached through ws.getTaxon and linked to the database
                // model taxon.
                ws.getTaxon(domainWsTaxon.getSpecID())
                  .setLink(dbModelTaxon);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
        return process.getResult();
    }

    /**
     * For the provided Genus in the workspace, find the matching genus in the database if any, or create it in the database.
     * The link on the workspace model genus will be updated with the end-result.
     * The returned model genus is the database genus.
     *
     * @param wsGenus a workspace model genus to process
     * @param ws the workspace model
     * @return the database model genus matching the workspace genus
     * @throws SQLException if an error occurs while storing the genus in the database
     */
    Genus copyToDataBase(Genus wsGenus, SBdb ws) throws SQLException {
        if (!sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to copy Taxon to unconnected database");
        }
        if (wsGenus.getCategory() == null || categories.get(wsGenus.getCategoryMnemonic()) == null) {
            // either the category is null or the category does not exist anymore.
            throw new IllegalArgumentException("Could not copy taxon because category '" + wsGenus.getCategory() +
                    "' was not recognised.");
        }
        Genus.Builder dbGenBuilder = Genus.Builder.copyOf(wsGenus);
        // An equal database genus already cached is reused, so copying the same workspace genus
        // twice stores only one row.
        Genus dbGenus = findGenus(dbGenBuilder);
        if (dbGenus == null) {
            dbGenus = dbGenBuilder.store(sbdb);
            dbGenus = putGenus(dbGenus.getGenID(), dbGenus);
        }

        // The workspace genus is linked whether the database genus was found or newly stored.
        wsGenus.setLink(dbGenus);
        return dbGenus;
    }

    /**
     * Workspace-only: overwrites a linked workspace taxon with the fields of its linked database
     * taxon. The linked genus's category is created locally if missing. If the linked genus
     * differs from the taxon's current genus, an equal workspace genus is reused or a new one is
     * built with the next free ID. SQL errors are printed, not thrown.
     */
    void copyLink(int specID) {
        if (sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to copy taxon in connected workspace");
        }
        // The taxon must be cached and linked, otherwise an exception is thrown before anything
        // changes.
        Taxon taxon = taxa.get(specID);
        if (taxon == null) {
            throw new IllegalStateException("Attempt to copy link on non-existent taxon");
        }
        if (taxon.getLink() == null) {
            throw new IllegalArgumentException(
                    "Attempt to copy link on unlinked taxon: " + taxon + " ID=" + taxon.getSpecID());
        }
        Genus linkGen = taxon.getLink()
                             .getGenus();
        try {
            Category cat = getCategory(linkGen.getCategoryMnemonic());
            if (cat == null) {
                cat = addStoredCategory(linkGen.getCategory()
                                               .getMnemonic(), linkGen.getCategory()
                                                                      .getDiscipline(),
                        linkGen.getCategory()
                               .getName(), linkGen.getCategory()
                                                  .getColour());
            }
            Taxon.Builder copyTx = Taxon.Builder.copyOf(taxon.getLink());
            Genus.Builder copyGen = Genus.Builder.copyOf(linkGen);
            if (!taxon.getGenus()
                      .equalsBuilder(copyGen, false)) {
                // link is to a different genus than the one used by this species
                // check whether a similar genus exists in the workspace -- if so, use that one
                Genus newGen = findGenus(copyGen);
                if (newGen == null) {
                    // else, create a genus for the updated values
                    newGen = copyGen.build(nextGenID(), this);
                    newGen = putGenus(newGen.getGenID(), newGen);
                }
                copyTx.genus(newGen.getGenusCopy());
            } else {
                // link is to the same genus as the genus used by this species
                copyTx.genus(taxon.getGenus()
                                  .getGenusCopy());
            }
            // taxon.update receives the copied fields together with the chosen workspace genus
            // copy.
            taxon.update(sbdb, copyTx);
        } catch (SBPermissionException pe) {
            throw new IllegalStateException("Unexpected permission exception in workspace", pe);
        } catch (SQLException sql) {
            System.out.println("WARNING error copying fields to workspace taxon: " + taxon);
            sql.printStackTrace();
        }
    }

    /**
     * Loads all categories, genera and taxa from the database.
     *
     * @throws SQLException if there's a problem contacting the db
     */
    void loadAll() throws SQLException {
        if (!sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to load taxa from unconnected database");
        }
        loadCategories();

        // Genus.loadAll fills a fresh map, so instances already cached stay the ones in use.
        Map<Integer, Genus> tempMap = new HashMap<>();
        Genus.loadAll(sbdb, tempMap);
        // some of the genera might already have been loaded, hence the "putIfAbsent"
        for (Genus genus : tempMap.values()) {
            genera.putIfAbsent(genus.getGenID(), genus);
        }
        Map<Integer, Taxon> tempSpecMap = new HashMap<>();
        // the taxa are built with the genera loaded above
        Taxon.loadAll(sbdb, tempSpecMap, genera);
        for (Taxon taxon : tempSpecMap.values()) {
            // Taxa use put, so a loaded row replaces any cached taxon with the same ID, unlike the
            // genera above.
            taxa.put(taxon.getSpecID(), taxon);
        }
    }

    /**
     * Counts cached taxa only; getTaxonCount counts the species table instead.
     */
    int getSize() {
        return taxa.size();
    }

    /**
     * Workspace-only lookup by the donor string recorded when a taxon was parsed or imported. If
     * the match is cached under another ID, it is also put under specID. The same object is then
     * reachable by two keys while its own species ID stays unchanged.
     */
    Taxon getTaxon(String donorString, int specID) {
        if (sbdb.isConnected()) {
            throw new IllegalStateException("Looking for donor strings in database");
        }
        Iterator<Taxon> it = taxa.values()
                                 .iterator();
        while (it.hasNext()) {
            Taxon taxon = it.next();
            if (taxon.donorString != null) {
                if (taxon.donorString.equals(donorString)) {
                    if (taxon.getSpecID() != specID) {
                        taxa.put(specID, taxon);  // species won't know about this
                    }
                    return taxon;
                }
            }
        }
        return null;
    }

    /**
     * Fills the per-genus cache on first request. When connected, each species ID of the genus is
     * loaded through getTaxon, sharing one fill statement. When unconnected, the set starts empty
     * and only later putSpecies calls add to it. Returns a copy so callers cannot change the
     * cached set.
     */
    Set<Taxon> getTaxa(int genID) throws SQLException {
        if (taxaByGenus.get(genID) == null) {
            Set<Taxon> tSet = new HashSet<>();
            if (sbdb.isConnected()) {
                String sql = "SELECT spec_id FROM " + sbdb.DBTableName("species") + " WHERE gen_id=" + genID;
                try (Statement stmt = sbdb.getDatabase()
                                          .createStatement();
                     PreparedStatement pStmt = Taxon.getFillSpeciesStatement(sbdb)) {
                    ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                    while (rs.next()) {
                        tSet.add(getTaxon(rs.getInt("spec_id"), pStmt));
                    }
                }
            }
            taxaByGenus.put(genID, tSet);
        }
        return new HashSet<>(taxaByGenus.get(genID));
    }

    /**
     * Uses the cached set size when there is one; otherwise runs a count query on the species
     * table, giving 0 when no row comes back.
     */
    @Override
    public int getTaxonCountForGenus(int genID) {
        if (taxaByGenus.get(genID) != null) {
            return taxaByGenus.get(genID)
                              .size();
        }
        try {
            try (Statement stmt = sbdb.getDatabase()
                                      .createStatement();) {
                String sql = "SELECT count(spec_id) AS nspecies FROM " + sbdb.DBTableName("species") + " WHERE gen_id=" +
                        genID;
                int nSpecies = 0;
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                if (rs.next()) {
                    nSpecies = rs.getInt("nspecies");
                }
                return nSpecies;
            }
        } catch (SQLException e) {
            throw SuppressedSQLException.withoutRollback(e);
        }
    }

    /**
     * Connected-only genus insert with the same store, cache, commit and rollback pattern as the
     * domain addTaxon.
     */
    @Override
    public com.valdetix.model3.taxon.Genus addGenus(com.valdetix.model3.taxon.Genus genus)
            throws SuppressedSQLException {
        if (!sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to store Genus in unconnected database");
        }
        Genus.Builder builder = new Genus.Builder(genus);
        try {
            Genus modelGen = builder.store(sbdb);
            modelGen = putGenus(modelGen.getGenID(), modelGen);
            sbdb.commit();
            return modelGen.getGenusCopy();
        } catch (SQLException sql) {
            throw SuppressedSQLException.withRollback("Error storing Genus", sql, sbdb);
        }
    }

    /**
     * Builds a query from the genus's search conditions for the given mode and returns sorted
     * domain copies. Genera not yet cached are built from the row and cached with put; already
     * cached genera are returned as held in memory.
     */
    @Override
    public List<com.valdetix.model3.taxon.Genus> findMatchingGenera(com.valdetix.model3.taxon.Genus g,
            SearchMode searchMode) {
        String sql = "SELECT " + getColumnString(Genus.getSelectColumns(), "g") + " FROM " +
                sbdb.DBTableName("GENUS") + " g WHERE ";
        List<String> conditions = Genus.getSearchQueryConditions(g, searchMode);
        // With no conditions the SQL would end in a bare WHERE, so an empty list is returned
        // without querying.
        if (conditions.isEmpty()) {
            return Collections.emptyList();
        }
        sql += StringUtils.join(conditions, " AND ");
        try (Statement stmt = sbdb.getDatabase()
                                  .createStatement()) {

            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            LinkedList<com.valdetix.model3.taxon.Genus> results = new LinkedList<>();
            while (rs.next()) {
                int genID = rs.getInt("g_gen_id");
                if (genera.get(genID) == null) {
                    Genus.Builder genBuilder = Genus.getBuilderFromResultSet(rs, genID, this);
                    genera.put(genID, genBuilder.build(genID, this));
                }
                results.add(genera.get(genID)
                                  .getGenusCopy());
            }
            Collections.sort(results);
            return results;
        } catch (SQLException e) {
            throw SuppressedSQLException.withoutRollback(e);
        }
    }

    /**
     * Uses an alias to build prefix columns with the alias.
     *
     * @param columnNames the original column names
     * @param alias the alias to use
     * @return a joined string with aliased column names.
     */
    static String getColumnString(String[] columnNames, String alias) {
        if (StringUtils.isNotBlank(alias)) {
            // For alias g and column gen_id the entry is "g.gen_id as g_gen_id", which is why
            // readers ask the result set for g_gen_id and s_spec_id.
            List<String> transformedColumns =
                    Arrays.stream(columnNames).map(col -> alias + "." + col + " as " + alias + "_" + col).toList();
            return StringUtils.join(transformedColumns, ",");
        }
        // A blank alias gives the plain comma-joined column names.
        return StringUtils.join(Arrays.asList(columnNames), ",");
    }

    /**
     * Joins genus and species, plus the category table when a discipline is given, so only genera
     * of that discipline match. A genus that already has a category drops the discipline filter.
     * Genus and species search conditions are ANDed on. Cached taxa are returned as held in
     * memory; others are built from the joined row and cached, together with their genus if
     * needed. Results are sorted domain copies.
     */
    @Override
    public List<com.valdetix.model3.taxon.Taxon> findMatchingTaxa(com.valdetix.model3.taxon.Taxon t,
            Discipline discipline, SearchMode searchMode) throws SuppressedSQLException {
        try {
            loadCategories();
        } catch (SQLException e) {
            throw SuppressedSQLException.withoutRollback(e);
        }
        // A genus category is expected to narrow the search through the genus search conditions,
        // so the category join is left out.
        if (t.getGenus()
             .getCategory() != null) {
            // we can provide a null discipline to avoid the join when the taxon category is specified
            discipline = null;
        }
        // get genus data
        String sql = "SELECT " + getColumnString(Genus.getSelectColumns(), "g") + "," +
                getColumnString(Taxon.getSelectColumns(), "s") + " FROM " + sbdb.DBTableName("GENUS") + " g, " +
                sbdb.DBTableName("SPECIES") + " s" +
                (discipline != null ? ", " + sbdb.DBTableName("CATEGORY") + " c" : "") +
                " WHERE s.gen_id=g.gen_id" + (discipline != null ?
                " AND g.cat_mnem=c.cat_mnem AND c.disc_id='" + discipline.getChar() + "' " : "");

        List<String> conditions = new LinkedList<>();
        conditions.addAll(Genus.getSearchQueryConditions(t.getGenus(), searchMode));
        conditions.addAll(Taxon.getSearchQueryConditions(t, searchMode));

        // Without conditions the query returns every species joined to its genus, limited only by
        // the discipline if one is set.
        if (!conditions.isEmpty()) {
            sql += " AND ";
            sql += StringUtils.join(conditions, " AND ");
        }
        List<com.valdetix.model3.taxon.Taxon> results = new LinkedList<>();
        try (Statement stmt = sbdb.getDatabase()
                                  .createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                // if taxon already loaded in memory then use it as it may have been updated during editing
                int specID = rs.getInt("s_spec_id");
                if (taxa.get(specID) == null) {
                    // build from the result set so we don't need to call back on the database
                    Taxon.Builder txBuilder = Taxon.getBuilderFromResultSet(rs, specID);
                    int genID = rs.getInt("g_gen_id");
                    if (genera.get(genID) == null) {
                        Genus.Builder genBuilder = Genus.getBuilderFromResultSet(rs, genID, this);
                        genera.put(genID, genBuilder.build(genID, this));
                    }
                    txBuilder.genus(genera.get(genID)
                                          .getGenusCopy());
                    // Stored with put, not putSpecies, so these taxa are not registered with this
                    // map and are not added to per-genus sets.
                    taxa.put(specID, txBuilder.build(specID, sbdb));
                }
                results.add(taxa.get(specID)
                                .getTaxonCopy());
            }
            Collections.sort(results);
            return results;
        } catch (SQLException e) {
            throw SuppressedSQLException.withoutRollback(e);
        }
    }

    /**
     * Applies changes to the cached model genus and commits when connected. It then notifies the
     * genus's own listeners, the genus service listeners and the taxon service listeners for each
     * taxon of that genus. A positive ID on the domain genus must equal genID; zero or negative is
     * accepted. When connected, an audit line with the old and new names is committed separately
     * after the notifications.
     */
    @Override
    public void updateGenus(int genID, com.valdetix.model3.taxon.Genus genus) {
        if (genus.getGenID() > 0 && genus.getGenID() != genID) {
            throw new IllegalArgumentException("Genus ID mismatch");
        }
        String origName;

        try {
            Genus modelGen = genera.get(genID);
            // The old name is captured before the update for the audit text.
            origName = modelGen.toString(false);
            modelGen.update(sbdb, genus);
            if (sbdb.isConnected()) {
                sbdb.commit();
            }
            // notify genus listeners
            modelGen.notifyListeners();
            com.valdetix.model3.taxon.Genus genusCopy = modelGen.getGenusCopy();
            genusServiceListeners.notify(l -> l.genusUpdated(genusCopy));
        } catch (SQLException e) {
            throw SuppressedSQLException.withRollback("Error updating genus", e, sbdb);
        }
        // get taxa associated with that genus and notify their listeners too, in case label change impacts their display
        if (taxaByGenus.get(genID) != null) {
            // use optimised cache map that keeps reference
            taxaByGenus.get(genID)
                       .stream()
                       .forEach((taxon) -> taxonServiceListeners.notify(listener -> {
                           listener.taxonUpdated(taxon.getTaxonCopy());
                       }));
        } else {
            // Without a cached set, the taxa map is scanned for species of this genus instead.
            taxa.values()
                .stream()
                .filter((taxon) -> taxon.getGenID() == genID)
                .forEach((taxon) -> {
                    taxonServiceListeners.notify(listener -> {
                        listener.taxonUpdated(taxon.getTaxonCopy());
                    });
                });
        }
        // update audit trail
        if (sbdb.isConnected()) {
            try {
                sbdb.updateAuditTrail("GENUS", "UPDATE " + origName + " [" + genID + "] to " + genus.toString(false));
                sbdb.commit();
            } catch (SQLException e) {
                throw SuppressedSQLException.withRollback("Error updating audit trail", e, sbdb);
            }
        }
    }

    /**
     * Validates the domain taxon ignoring its ID and requires a changed genus to be cached
     * already, then updates and commits. If the taxon's genus instance changed, the old genus
     * loses the taxon from its cached set, is told of the removal and is deleted if now unused;
     * the new genus gains the taxon and is notified. An audit line is written only when toString
     * differs.
     */
    public void updateTaxon(int specID, com.valdetix.model3.taxon.Taxon updated) {
        Taxon taxon = taxa.get(specID);
        Genus originalModelGenus = genera.get(taxon.getGenID());
        String origName = taxon.toString();
        // validate input
        SbugsValidator validator = SbugsValidator.validate(updated, SbugsValidator.ValidationStrategy.IGNORE_ID);
        if (!validator.isValid()) {
            throw new IllegalArgumentException(
                    "Cannot update with invalid taxon:" + "\n" + StringUtils.join(validator.getMessages(), "\n"));
        }
        // The genus IDs are compared first, so keeping the same genus never requires a map lookup.
        if (updated.getGenus()
                   .getGenID() != originalModelGenus.getGenID() &&
                genera.get(updated.getGenus()
                                  .getGenID()) == null) {
            throw new IllegalArgumentException("Updated genus is not known to model");
        }
        try {
            taxon.update(sbdb, updated);
            sbdb.commit();
        } catch (SQLException e) {
            throw SuppressedSQLException.withRollback("Error updating taxon", e, sbdb);
        }
        // Compares object identity: the genus held by the taxon after the update against the one
        // cached before it.
        if (originalModelGenus != taxon.getGenus()) {
            if (taxaByGenus.get(originalModelGenus.getGenID()) != null) {
                taxaByGenus.get(originalModelGenus.getGenID())
                           .remove(taxon);
            }
            originalModelGenus.setNotifySpeciesRemoved(specID);
            try {
                // delete genus if unused
                checkDeleteGenus(originalModelGenus.getGenID());
                // The unused-genus deletion is committed separately from the taxon update above.
                sbdb.commit();
            } catch (SQLException e) {
                throw SuppressedSQLException.withRollback("Error deleting unused genus", e, sbdb);
            }
            originalModelGenus.notifyListeners();
            if (taxaByGenus.get(taxon.getGenus()
                                     .getGenID()) != null) {
                taxaByGenus.get(taxon.getGenus()
                                     .getGenID())
                           .add(taxon);
            }
            taxon.getGenus()
                 .setNotifySpeciesAdded(specID);
            taxon.getGenus()
                 .notifyListeners();
        }
        // notify any listeners of updates to Taxon
        taxon.notifyListeners();
        // The copy is taken once so every service listener receives the same snapshot.
        com.valdetix.model3.taxon.Taxon taxonCopy = taxon.getTaxonCopy();
        taxonServiceListeners.notify(l -> l.taxonUpdated(taxonCopy));
        // update audit trail only if the name changed
        if (!origName.equals(taxon.toString())) {
            try {
                sbdb.updateAuditTrail("TAXON", "UPDATE " + origName + " [" + specID + "] to " + taxon);
                sbdb.commit();
            } catch (SQLException e) {
                throw SuppressedSQLException.withRollback("Error updating audit trail", e, sbdb);
            }
        }
    }

    /**
     * Builder-based variant of updateTaxon for internal callers. It does no validation and no
     * commits, and SQL or permission errors propagate, so the caller owns the transaction.
     */
    void updateSpecies(int specID, Taxon.Builder builder) throws SQLException, SBPermissionException {
        Taxon taxon = taxa.get(specID);
        Genus origGenus = taxon.getGenus();
        // Concatenation with "" captures the name as a String before the update changes it.
        String origName = "" + taxon;
        taxon.update(sbdb, builder);
        if (origGenus != taxon.getGenus()) {
            if (taxaByGenus.get(origGenus.getGenID()) != null) {
                taxaByGenus.get(origGenus.getGenID())
                           .remove(taxon);
            }
            origGenus.setNotifySpeciesRemoved(specID);
            checkDeleteGenus(origGenus.getGenID());
            origGenus.notifyListeners();
            if (taxaByGenus.get(taxon.getGenus()
                                     .getGenID()) != null) {
                taxaByGenus.get(taxon.getGenus()
                                     .getGenID())
                           .add(taxon);
            }
            taxon.getGenus()
                 .setNotifySpeciesAdded(specID);
            taxon.getGenus()
                 .notifyListeners();
        }
        taxon.notifyListeners();
        // notify any listeners of updates of the Taxon
        com.valdetix.model3.taxon.Taxon taxonCopy = taxon.getTaxonCopy();
        taxonServiceListeners.notify(l -> l.taxonUpdated(taxonCopy));
        // update audit trail only if the name changed
        if (!origName.equals(taxon.toString())) {
            sbdb.updateAuditTrail("TAXON", "UPDATE " + origName + " [" + specID + "] to " + taxon);
        }
    }

    /**
     * Loads categories only if they have never been loaded.
     */
    private void loadCategories() throws SQLException {
        loadCategories(false);
    }

    /**
     * Reads the category table once, or again when force is set. Rows go into a temporary map
     * first and are copied into the shared map afterwards, so a failed query leaves the previous
     * categories in place. An unconnected model gets an empty map the first time.
     */
    private void loadCategories(boolean force) throws SQLException {
        if (categories == null || force == true) {
            if (sbdb != null && sbdb.isConnected()) {
                HashMap<String, Category> categoriesTemp = new HashMap<>();
                String sql = "SELECT disc_id, cat_mnem, cat_name, colour FROM " + sbdb.DBTableName("category") +
                        " ORDER BY cat_mnem";
                try (Statement stmt = sbdb.getDatabase()
                                          .createStatement()) {
                    ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                    while (rs.next()) {
                        Discipline discID = Discipline.getDisc(SB.getDBChar(rs, "disc_id"));
                        String mnem = rs.getString("cat_mnem");
                        String name = rs.getString("cat_name");
                        // Names that are neither empty nor mixed case are lower-cased, trimmed and
                        // capitalised; for example, "MARINE FORMS " becomes "Marine forms" and
                        // "diatoms" becomes "Diatoms".
                        if (!name.isEmpty() && !org.apache.commons.lang3.StringUtils.isMixedCase(name)) {
                            name = org.apache.commons.lang3.StringUtils.capitalize(name.toLowerCase()
                                                                                       .trim());
                        }
                        Color colour = ColourUtils.getDBColour(rs.getString("colour"));
                        Category cat = new Category(discID, mnem, name, colour);
                        categoriesTemp.put(cat.getMnem(), cat);
                    }
                }
                // A forced reload clears and refills the existing map instead of replacing it.
                if (categories == null) {
                    categories = new ConcurrentHashMap<>();
                } else {
                    categories.clear();
                }
                categories.putAll(categoriesTemp);
            } else if (categories == null) {
                categories = new ConcurrentHashMap<>();
            }
        }
    }

    /**
     * Makes sure categories are loaded before handing this object out as the category service.
     */
    CategoryService getCategoryService() {
        try {
            loadCategories();
            return this;
        } catch (SQLException sql) {
            throw SuppressedSQLException.withoutRollback(sql);
        }
    }

    /**
     * Returns copies sorted by Category's natural order. The map is read directly, so categories
     * must already be loaded.
     */
    public List<com.valdetix.model3.taxon.Category> getCategoryList() {
        return categories.values()
                         .stream()
                         .sorted()
                         .map(Category::getCategoryCopy)
                         .toList();
    }

    /**
     * Rejects a mnemonic that already exists. When connected, it inserts the row, with values
     * quoted through the SB helpers, and commits. In both modes it then caches a model Category
     * built from the domain one and returns its copy.
     */
    public com.valdetix.model3.taxon.Category addCategory(com.valdetix.model3.taxon.Category cat) {
        try {
            loadCategories();
        } catch (SQLException sql) {
            throw SuppressedSQLException.withoutRollback(sql);
        }
        if (findCategory(cat.getMnemonic()).isPresent()) {
            throw new IllegalArgumentException("Category already exists (" + cat.getMnemonic() + ")");
        }
        if (sbdb != null && sbdb.isConnected()) {
            String sql = "INSERT INTO " + sbdb.DBTableName("category") +
                    " (disc_id, cat_mnem, cat_name, colour) VALUES (" + SB.DBChar(Discipline.getChar(cat.getDiscipline())) +
                    "," + SB.DBString(cat.getMnemonic()) + "," + SB.DBString(cat.getName()) + "," +
                    ColourUtils.DBColourString(cat.getColour(), false, true) + ")";
            try (Statement stmt = sbdb.getDatabase()
                                      .createStatement()) {
                stmt.executeUpdate(sbdb.modQuery(sql));
                sbdb.commit();
            } catch (SQLException e) {
                throw SuppressedSQLException.withRollback("Error storing new category", e, sbdb);
            }
        }
        Category category = new Category(cat);
        categories.put(cat.getMnemonic(), category);
        return category.getCategoryCopy();
    }

    /**
     * Delegates to the addCategory overload that takes separate fields, then reads the model
     * category back from the map by mnemonic.
     */
    Category addStoredCategory(String mnem, Discipline discID, String name, Color colour) throws SQLException {
        addCategory(mnem, discID, name, colour);
        return categories.get(mnem);
    }

    /**
     * Exact, case-sensitive mnemonic lookup in the already loaded map; it does not trigger a load.
     */
    @Override
    public Optional<com.valdetix.model3.taxon.Category> findCategory(String mnemonic) {
        Category cat = categories.get(mnemonic);
        if (cat != null) {
            return Optional.of(cat.getCategoryCopy());
        }
        return Optional.empty();
    }

    /**
     * Upper-cases the mnemonic and tries it, then successively shorter prefixes down to one
     * character, returning the first category found. For example, "abc1" tries ABC1, ABC, AB and
     * then A, and gives null if none exists.
     */
    private Category getSuperCat(String mnem) throws SQLException {
        loadCategories();
        mnem = mnem.toUpperCase();
        Category supercat = categories.get(mnem);
        // try successively shorter prefixes of the mnemonic
        while (supercat == null && mnem.length() > 1) {
            mnem = mnem.substring(0, mnem.length() - 1);
            supercat = categories.get(mnem);
        }
        return supercat;
    }

    /**
     * If category matching mnemonic exists, return it, otherwise try to find a larger category the mnemonic is
     * part of. If no matching category can be found, returns an empty Optional.
     *
     * @param mnemonic the category mnemonic to lookup
     * @return an Optional containing the category or empty if no category found
     */
    public Optional<com.valdetix.model3.taxon.Category> findCategoryOrSuperCategory(String mnemonic) {
        Category supercat;
        try {
            supercat = getSuperCat(mnemonic);
        } catch (SQLException e) {
            throw SuppressedSQLException.withoutRollback(e);
        }
        return Optional.ofNullable(supercat != null ? supercat.getCategoryCopy() : null);
    }

    /**
     * Loads categories if needed, then performs an exact mnemonic lookup.
     */
    Category getCategory(String mnem) throws SQLException {
        loadCategories();
        return categories.get(mnem);
    }

    /**
     * Refuses a category whose recorded genus count is positive; that count is refreshed by
     * getCategoryOccurrences. The category deletes itself, and when connected the deletion is
     * audited and committed. The map entry is removed only after that succeeds.
     */
    public void deleteCategory(String mnemonic) {
        try {
            loadCategories();
        } catch (SQLException sql) {
            throw SuppressedSQLException.withoutRollback(sql);
        }
        Category cat = categories.get(mnemonic);
        if (cat.getNGenera() > 0) {
            throw new IllegalStateException("Attempt to delete category containing genera");
        }
        try {
            cat.delete(sbdb);
            if (sbdb.isConnected()) {
                sbdb.updateAuditTrail("CATEGORY", "DELETE " + cat.getName() + " [" + cat.getMnem() + "]");
                sbdb.commit();
            }
        } catch (SQLException e) {
            throw SuppressedSQLException.withRollback("Error deleting category", e, sbdb);
        }
        categories.remove(cat.getMnem());
    }

    /**
     * Updates the category object in place, and when connected audits and commits. If the mnemonic
     * changed, the map is re-keyed; then each cached genus still carrying the old mnemonic is sent
     * the new details.
     */
    public void updateCategory(String mnemonic, com.valdetix.model3.taxon.Category newCategory)
            throws SuppressedSQLException {
        try {
            loadCategories();
        } catch (SQLException sql) {
            throw SuppressedSQLException.withoutRollback(sql);
        }
        Category category = categories.get(mnemonic);
        try {
            category.update(sbdb, newCategory.getMnemonic(), newCategory.getDiscipline(), newCategory.getName(),
                    newCategory.getColour());
            if (sbdb.isConnected()) {
                sbdb.updateAuditTrail("CATEGORY", "UPDATE " + category.getMnem() + " [" + mnemonic + "]");
                sbdb.commit();
            }
        } catch (SQLException sql) {
            throw SuppressedSQLException.withRollback("Error updating category", sql, sbdb);
        }
        // A change in letter case only is not re-keyed, so the map keeps the old key.
        if (!mnemonic.equalsIgnoreCase(newCategory.getMnemonic())) {
            // category mnemonic changed: need to remap for the old mnem or category gets lost
            // genera with the same category will also need to be updated
            categories.remove(mnemonic);
            categories.put(category.getMnem(), category);
        }
        genera.values()
              .stream()
              .filter(g -> g.getCategoryMnemonic()
                            .equals(mnemonic))
              .forEach(genus -> genus.onCategoryDetailsUpdated(mnemonic, category.getCategoryCopy()));
    }

    /**
     * Recounts genera per category. All counts are reset to zero, then one grouped query sets the
     * count for each mnemonic found in the genus table. The result maps mnemonics to counts,
     * including zero counts.
     */
    public Map<String, Long> getCategoryOccurrences() {
        try {
            loadCategories();
        } catch (SQLException sql) {
            throw SuppressedSQLException.withoutRollback(sql);
        }
        for (Category cat : categories.values()) {
            cat.setNGenera(0);
        }

        try {
            String sql = "SELECT cat_mnem, count(cat_mnem) AS genera FROM " + sbdb.DBTableName("genus") +
                    " GROUP BY (cat_mnem) ORDER BY (cat_mnem)";
            try (Statement stmt = sbdb.getDatabase()
                                      .createStatement()) {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                while (rs.next()) {
                    String mnem = rs.getString("cat_mnem");
                    int genera = rs.getInt("genera");
                    Category cat = getCategory(mnem);
                    // A mnemonic used by genera but missing from the category table is added as a
                    // PALY category named "NO NAME category" plus the mnemonic, with no colour.
                    if (cat == null) {
                        cat = addStoredCategory(mnem, Discipline.PALY, "NO NAME category " + mnem, null);
                    }
                    cat.setNGenera(genera);
                }
            }
        } catch (SQLException e) {
            throw SuppressedSQLException.withoutRollback(e);
        }
        Map<String, Long> map = new HashMap<>();
        categories.values()
                  .forEach(category -> map.put(category.getMnem(), (long) category.getNGenera()));
        return map;
    }

    /**
     * Workspace-only tidy-up of a cached taxon and its genus; clearCat swaps the genus category
     * for the empty-mnemonic placeholder. Unknown species IDs are ignored.
     */
    void cleanTaxon(int specID, boolean convertCase, boolean clearCat, Boolean spSpp) {
        if (sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to clean database taxon");
        }
        Taxon taxon = taxa.get(specID);
        if (taxon == null) {
            return;
        }
        com.valdetix.model3.taxon.Category cat = clearCat ? getNullDomainCategory() : taxon.getGenus()
                                                                                              .getCategory();
        taxon.clean(convertCase, spSpp);
        taxon.getGenus()
             .clean(convertCase, cat);
    }

    /**
     * Workspace-only placeholder category with the empty mnemonic, created on first use as MICRO,
     * named no_category, in black. Returns null only when the lookup throws, after printing the
     * error.
     */
    private Category getNullCategory() {
        if (sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to find dummy category in connected workspace");
        }
        try {
            Category cat = getCategory("");
            if (cat == null) {
                cat = addStoredCategory("", Discipline.MICRO, "no_category", Color.BLACK);
            }
            return cat;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    private com.valdetix.model3.taxon.Category getNullDomainCategory() {
        return getNullCategory().getCategoryCopy();
    }

    /**
     * Linear scan for the first cached genus equal to the builder; if several are equal, which one
     * is found depends on map iteration order.
     */
    private Genus findGenus(Genus.Builder builder) {
        for (Genus g : genera.values()) {
            if (g.equalsBuilder(builder, false)) {
                return g;
            }
        }
        return null;
    }

    /**
     * The genus must be cached. Genus.checkDelete decides whether it is removed, and the map entry
     * goes only when that returns true. An SBException is printed as a warning and the genus
     * stays.
     */
    void checkDeleteGenus(int genID) throws SQLException {
        Genus genus = genera.get(genID);
        if (genus == null) {
            throw new IllegalArgumentException("Attempt to delete non-loaded genus: " + genID);
        }
        // will check for database sanity, and only actually delete the genus if
        // all species have been removed
        try {
            if (genus.checkDelete(sbdb)) {
                genera.remove(genID);
            }
        } catch (SBException sbe) {
            System.out.println("WARNING: Genus not deleted: " + genus.getGenus());
        }
    }

    /**
     * Requires write permission. Deletes the species, with references, in one transaction. After
     * the commit, each ID is removed from the map, and a cached taxon notifies its listeners,
     * leaves its genus set and tells its genus; an audit line is built for every ID. Service
     * listeners receive all IDs passed in, whether cached or not.
     */
    public void deleteTaxa(Collection<Integer> specIDs, ProgressMonitor progressMonitor) {
        if (!SBRestrictable.canWrite(sbdb)) {
            throw new RuntimeException(new SBPermissionException("No permission to delete taxa"));
        }
        // delete from the database in a single transaction
        try {
            Taxon.deleteSpecies(sbdb, specIDs, /*delRefs = */true, progressMonitor);
            // Checked after the delete call returns; an interruption rolls back and returns with
            // the maps untouched.
            if (progressMonitor != null && progressMonitor.isInterrupted()) {
                sbdb.doRollback();
                return;
            }
            sbdb.commit();
        } catch (SQLException sqlEx) {
            throw SuppressedSQLException.withRollback("Error deleting taxa", sqlEx, sbdb);
        }
        // afterward: update the tracking variables in TaxaMap in master workspace
        ArrayList<String> actionNamesSpecies = new ArrayList<>();
        for (int specID : specIDs) {
            Taxon removed = taxa.remove(specID);
            if (removed != null) {
                removed.setNotifyDeleted();
                removed.notifyListeners();
                actionNamesSpecies.add("DELETE " + removed.toString(true, false, true) + " [" + specID + "]");
                if (taxaByGenus.get(removed.getGenID()) != null) {
                    taxaByGenus.get(removed.getGenID())
                               .remove(removed);
                }
                removed.getGenus()
                       .setNotifySpeciesRemoved(specID);
            } else {
                // Species that were never cached are audited by ID alone.
                actionNamesSpecies.add("DELETE species " + " [" + specID + "]");
            }
        }
        taxonServiceListeners.stream()
                             .forEach(l -> l.taxaDeleted(specIDs));

        if (!actionNamesSpecies.isEmpty()) {
            try {
                // The audit trail gets its own commit after the deletion commit.
                sbdb.updateAuditTrail("TAXON", actionNamesSpecies.toArray(new String[actionNamesSpecies.size()]));
                sbdb.commit();
            } catch (SQLException e) {
                throw SuppressedSQLException.withRollback("Error updating audit trail", e, sbdb);
            }
        }
    }

    /**
     * Requires write permission and deletes the genera in one transaction, rolling back on
     * interruption. After the commit, only IDs still in the copied set are removed from the maps,
     * notified and audited. IDs passed in but no longer in that set keep their cached genus, which
     * is told to notify its listeners.
     */
    public void deleteGenera(Collection<Integer> genIDs, ProgressMonitor progressMonitor) {
        if (!SBRestrictable.canWrite(sbdb)) {
            throw new RuntimeException(new SBPermissionException("No permission to delete genera"));
        }
        // delete genera in a single transaction in the database
        HashSet<Integer> deletedGenIDs = new HashSet<>(genIDs);
        try {
            Genus.deleteGenera(sbdb, deletedGenIDs, progressMonitor);
            if (progressMonitor != null && progressMonitor.isInterrupted()) {
                sbdb.doRollback();  // rollback if process interrupted
                return;
            }
            sbdb.commit();
        } catch (SQLException e) {
            throw SuppressedSQLException.withRollback("Error deleting genera", e, sbdb);
        }
        ArrayList<String> actionNamesGenus = new ArrayList<>();

        // update tracking variables within the master workspace
        for (Integer genID : deletedGenIDs) {
            Genus removed = genera.remove(genID);
            if (removed != null) {
                actionNamesGenus.add("DELETE " + removed.toString(true) + " [" + genID + "]");
                removed.setNotifyDeleted();
                // The genus's cached taxon set is dropped along with the genus.
                taxaByGenus.remove(genID);
            } else {
                actionNamesGenus.add("DELETE genus " + " [" + genID + "]");
            }
        }
        genusServiceListeners.stream()
                             .forEach(l -> l.generaDeleted(deletedGenIDs));
        for (Integer genID : genIDs) {
            if (!deletedGenIDs.contains(genID)) {
                genera.get(genID)
                      .notifyListeners();
            }
        }
        if (!actionNamesGenus.isEmpty()) {
            try {
                sbdb.updateAuditTrail("GENUS", actionNamesGenus.toArray(new String[actionNamesGenus.size()]));
                sbdb.commit();
            } catch (SQLException e) {
                throw SuppressedSQLException.withRollback("Error updating audit", e, sbdb);
            }
        }
    }

    /**
     * Runs one prepared query per ID, binding the ID to both placeholders. An ID with no species
     * row and no group membership returns no row and is reported as unused. For example, genus 5
     * with one species row yields a row and is left out.
     */
    public Set<Integer> getUnusedGenera(Collection<Integer> genIDs) {
        HashSet<Integer> unused = new HashSet<>();
        String sql = "SELECT distinct gen_id from " + sbdb.DBTableName("GENUS") +
                " where gen_id IN" + "(SELECT distinct gen_id from " + sbdb.DBTableName("GROUPMBR_GENUS") +
                " where gen_id=?) " + "OR gen_ID IN(SELECT distinct gen_id FROM " + sbdb.DBTableName("SPECIES") +
                " WHERE gen_id=?)";
        try {
            try (PreparedStatement pStmt = sbdb.getDatabase()
                                               .prepareStatement(sbdb.modQuery(sql))) {
                for (Integer genID : genIDs) {
                    pStmt.setInt(1, genID);
                    pStmt.setInt(2, genID);
                    ResultSet rs = pStmt.executeQuery();
                    if (!rs.next()) {
                        unused.add(genID);
                    }
                }
            }
            return unused;
        } catch (SQLException e) {
            throw SuppressedSQLException.withoutRollback(e);
        }
    }

    /**
     * Brings the cache in line with database changes, running its queries on the given connection.
     * Categories are force-reloaded first. Cached genera and taxa are compared with their rows'
     * updated timestamps and reloaded when the row is newer; entries whose rows are gone are
     * removed and announced. Finally each cached per-genus set is rebuilt from the species table.
     */
    void refreshTaxa(Connection conn) throws SQLException {
        Logger logger = Logger.getLogger(TaxaMap.class.getName() + " REFRESH TASK");
        logger.info("Starting genus refresh...");
        loadCategories(true);
        try (Statement stmt = conn.createStatement()) {
            PreparedStatement pStmtGenus = conn.prepareStatement(
                    sbdb.modQuery("SELECT updated, cat_mnem FROM " + sbdb.DBTableName("GENUS") + " WHERE gen_id=?"));
            List<Integer> deletedGenera = new ArrayList<>();
            try {
                for (Iterator<Genus> it = genera.values()
                                                .iterator(); it.hasNext(); ) {
                    Genus genus = it.next();
                    pStmtGenus.setInt(1, genus.getGenID());
                    ResultSet rs = pStmtGenus.executeQuery();
                    if (rs.next()) {
                        Date time = rs.getTimestamp("updated");
                        String mnem = rs.getString("cat_mnem");
                        // No reload happens when the row timestamp is null or the cached time is
                        // not before it; only the category details are pushed. For example, cached
                        // 10:00 with row 10:05 reloads, but cached 10:05 with row 10:05 does not.
                        if (time == null || (genus.getAudit()
                                                  .getUpdated() != null && !genus.getAudit()
                                                                                 .getUpdated()
                                                                                 .isBefore(time.toInstant()))) {
                            Category cat = categories.get(mnem);
                            genus.onCategoryDetailsUpdated(mnem, cat.getCategoryCopy());
                        } else {
                            // Reloads into the cached instance by passing it as the last argument,
                            // then notifies that genus's listeners.
                            Genus.load(sbdb, genus.getGenID(), stmt, genus);
                            genus.notifyListeners();
                        }
                    } else {
                        // Removal goes through the iterator so the current entry leaves the map
                        // during the loop.
                        it.remove();
                        taxaByGenus.remove(genus.getGenID());
                        deletedGenera.add(genus.getGenID());
                    }
                }
            } finally {
                pStmtGenus.close();
            }
            if (!deletedGenera.isEmpty()) {
                logger.info("Notifying taxaMap observers for deleted genera...");
                genusServiceListeners.notify(l -> l.generaDeleted(deletedGenera));
            }
            logger.info("Starting taxa refresh...");
            PreparedStatement pStmtSpeciesUpdate = conn.prepareStatement(
                    sbdb.modQuery("SELECT updated FROM " + sbdb.DBTableName("SPECIES") + " WHERE spec_id=?"));
            PreparedStatement pStmt = null;
            List<Integer> deletedTaxa = new ArrayList<>();
            try {
                for (Iterator<Taxon> it = taxa.values()
                                              .iterator(); it.hasNext(); ) {
                    Taxon taxon = it.next();
                    pStmtSpeciesUpdate.setInt(1, taxon.getSpecID());
                    ResultSet rs = pStmtSpeciesUpdate.executeQuery();
                    if (rs.next()) {
                        Date time = rs.getTimestamp("updated");
                        // Taxa use the mirror condition: reload only when the row has a timestamp
                        // and the cached one is missing or earlier.
                        if (time != null && (taxon.getAudit()
                                                  .getUpdated() == null || taxon.getAudit()
                                                                                .getUpdated()
                                                                                .isBefore(time.toInstant()))) {
                            // The fill statement is prepared only when some taxon needs a reload,
                            // and it is closed in the finally block.
                            if (pStmt == null) {
                                pStmt = Taxon.getFillSpeciesStatement(sbdb);
                            }
                            Taxon.Builder builder = new Taxon.Builder();
                            int genID = Taxon.fillSpecies(taxon.getSpecID(), pStmt, builder);
                            builder.genus(getGenus(genID).getGenusCopy());
                            // Fields are copied into the existing taxon object, so everyone
                            // holding that instance sees the change.
                            taxon.copyFields(builder);
                            logger.config("Notifiying taxon observers for changed genus...");
                            taxon.notifyListeners();
                            logger.config("Notified taxon observers for changed genus");
                            taxonServiceListeners.notify(l -> l.taxonUpdated(taxon.getTaxonCopy()));
                        }
                    } else {
                        it.remove();
                        deletedTaxa.add(taxon.getSpecID());
                    }
                }
            } finally {
                pStmtSpeciesUpdate.close();
                if (pStmt != null) {
                    pStmt.close();
                }
            }
            if (!deletedTaxa.isEmpty()) {
                logger.info("Notifying taxaMap observers for deleted taxa...");
                taxonServiceListeners.notify(l -> l.taxaDeleted(deletedTaxa));
            }
            // now fix species lists for genera
            logger.info("Refreshing taxaByGenus...");
            try (PreparedStatement speciesSelectStmt = Taxon.getFillSpeciesStatement(sbdb);
                 PreparedStatement genusSelectStmt = conn.prepareStatement(
                         sbdb.modQuery("SELECT spec_id FROM " + sbdb.DBTableName("species") + " WHERE gen_id=?"));) {
                // Only genus IDs that already have a cached set are rebuilt; the others stay
                // uncached.
                for (int genID : genera.keySet()) {
                    if (taxaByGenus.get(genID) == null) {
                        continue;
                    }
                    genusSelectStmt.setInt(1, genID);
                    Set<Taxon> tSet = new HashSet<>();
                    ResultSet rs = genusSelectStmt.executeQuery();
                    while (rs.next()) {
                        // Species not yet cached are loaded through getTaxon with the shared fill
                        // statement.
                        tSet.add(getTaxon(rs.getInt("spec_id"), speciesSelectStmt));
                    }
                    taxaByGenus.put(genID, tSet);
                }
            }
        }
    }

    /**
     * Parses a name into a workspace taxon cached under specID. With notNull, an unparsable string
     * gets " unknown" appended up to three times before IllegalArgumentException; for example, a
     * lone genus word fails because no species word follows it. An equal cached genus is reused,
     * otherwise a new one gets the next free ID. The source string is kept as the donor string.
     */
    Taxon parse(String s, int specID, boolean notNull, com.valdetix.model3.taxon.Category category) {
        BuilderPair bp = parse(s);
        if (bp == null) {
            if (!notNull) {
                return null;
            }
            String string = s;
            int its = 3;
            while (bp == null && its > 0) {
                string += " unknown";
                bp = parse(string);
                its--;
            }
            if (bp == null) {
                throw new IllegalArgumentException("Cannot create Taxon from string: '" + s + "'");
            }
        }
        // Categories are force-loaded only if they were never loaded; a failure is printed and
        // parsing continues.
        if (categories == null) {
            try {
                loadCategories(true);
            } catch (SQLException sql) {
                sql.printStackTrace();
            }
        }
        // Called for its effect of creating the placeholder category if it is missing; the result
        // is not used.
        getNullCategory();
        if (category != null) {
            bp.genusBuilder.genus.setCategory(category);
        }
        Genus genus = findGenus(bp.genusBuilder);
        if (genus == null) {
            genus = bp.genusBuilder.build(nextGenID(), this);
            genus = putGenus(genus.getGenID(), genus);
        }
        bp.taxonBuilder.genus(genus.getGenusCopy());
        Taxon taxon = bp.taxonBuilder.build(specID, sbdb);
        taxon.donorString = s;
        // Stored with put, so any taxon already under specID is replaced.
        taxa.put(specID, taxon);
        return taxon;
    }

    /**
     * Workspace-only: sets a cached taxon's genus category by mnemonic, creating a MICRO category
     * named after the mnemonic, in blue, when it is unknown. Unknown species IDs are ignored and
     * SQL errors are printed.
     */
    void setTaxonCat(int specID, String cat_mnem) {
        if (sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to set taxon category in connected workspace");
        }
        Taxon taxon = taxa.get(specID);
        if (taxon == null) {
            return;
        }
        try {
            Category cat = categories.get(cat_mnem);
            if (cat == null) {
                cat = addStoredCategory(cat_mnem, Discipline.MICRO, cat_mnem, Color.blue);
            }
            taxon.getGenus()
                 .clean(/*convertcase = */false, cat.getCategoryCopy());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * One past the highest cached genus ID, or 1 when none is cached; for example, IDs 2 and 9
     * give 10. Gaps are not reused.
     */
    private int nextGenID() {
        int maxID = 1;
        for (Genus g : genera.values()) {
            if (g.getGenID() >= maxID) {
                maxID = g.getGenID() + 1;
            }
        }
        return maxID;
    }

    /**
     * Merges donor into target in the database and commits, then updates references on the target
     * model. When retainJuniorSynonym is 0, the donor leaves the cache with a deletion event, and
     * so does its genus if the database merge reports the genus deleted. The audit line is written
     * after the commit and is not committed here.
     */
    void merge(Taxon donor, Taxon target, int targetSpecType, int retainJuniorSynonym)
            throws SQLException, SBException, SBPermissionException {
        boolean genusDeleted =
                Taxon.merge(sbdb, /*delRefs = */true, donor.getSpecID(), target.getSpecID(), targetSpecType,
                        retainJuniorSynonym);
        sbdb.commit();
        // update references on the target
        target.updateMergeRefs(donor);
        // notify that the donor was deleted
        if (retainJuniorSynonym == 0) {
            if (taxa.remove(donor.getSpecID()) != null) {
                taxonServiceListeners.notify(l -> l.taxaDeleted(List.of(donor.getSpecID())));
            }
            if (genusDeleted) {
                genera.remove(donor.getGenID());
            }
        }
        // update audit trail for merged species
        sbdb.updateAuditTrail("TAXON",
                "MERGE " + donor + " [" + donor.getSpecID() + "] with " + target + " [" + target.getSpecID() + "]");
    }

    /**
     * Static parser that splits on single spaces into a genus builder and a taxon builder. The
     * first word that stays non-empty after qualifier stripping becomes the genus, and a following
     * parenthesised word becomes the subgenus. The remaining words fill the species name and its
     * qualifiers until a subspecies is taken, and any words after that form the author. Returns
     * null when nothing follows the genus or no species name results.
     */
    public static BuilderPair parse(String s) {
        String[] arr = s.split(" ");
        if (arr.length < 1) {
            return null;
        }
        Genus.Builder genBuilder = new Genus.Builder();
        Taxon.Builder txBuilder = new Taxon.Builder();
        // q1 and q2 are the qualifier slots that words are currently stripped into; they move from
        // genus to species to author slots as the parse advances.
        Qualifier q1 = genBuilder.genus.getQualifier(0);
        Qualifier q2 = genBuilder.genus.getQualifier(1);
        int i = 0;
        while (i < arr.length) {
            if (genBuilder.getName()
                          .isEmpty()) {
                String stripped = TaxonQual.stripQualifiers(arr[i], q1, q2);
                if (!stripped.isEmpty()) {
                    genBuilder.genusName(stripped);
                }
                i++;
                continue;
            } else if (arr[i].startsWith("(") && i < arr.length - 1) {
                String subGen = arr[i].replaceAll("\\(", "")
                                      .replaceAll("\\)", "");
                genBuilder.subGenus(subGen);
                i++;
            }
            // After the genus part, the genus's second qualifier and the taxon's first are the
            // active slots.
            q1 = genBuilder.genus.getQualifier(1);
            q2 = txBuilder.getQualifier(0);
            break;
        }
        // Reaching the end here means no words remain for the species, which is a failed parse.
        if (i == arr.length) {
            return null;
        }
        // the remaining words hold the species name and its qualifiers
        for (; i < arr.length; i++) {
            // Because && binds tighter than ||, a word starting or ending with the quote marker
            // switches to the taxon slots whatever q1 is, while the Q marker does so only while q1
            // is still the genus slot.
            if (q1 == genBuilder.genus.getQualifier(1) &&
                    (arr[i].endsWith(TaxonQual.Q.toString()) || arr[i].startsWith(TaxonQual.Q.toString())) ||
                    arr[i].endsWith(TaxonQual.QUOTE.toString()) || arr[i].startsWith(TaxonQual.QUOTE.toString())) {
                // if there is no quals and the species contains a qual string
                // then we need to change to put it on species and change qualifiers to accept
                q1 = q2;
                q2 = txBuilder.getQualifier(1);
            }
            String stripped = TaxonQual.stripQualifiers(arr[i], q1, q2);
            // Once the genus's second slot has qualifiers, later words strip into the taxon slots.
            if (q1 == genBuilder.genus.getQualifier(1) && q1.hasQuals()) {
                q1 = q2;
                q2 = txBuilder.getQualifier(1);
            }
            if (!stripped.isEmpty()) {
                // A word after the species name, once the species' second qualifier is set,
                // becomes the subspecies and ends the loop, leaving any later words for the
                // author.
                if (!txBuilder.getName()
                              .isEmpty() && txBuilder.getQualifier(1)
                                                     .hasQuals()) {
                    txBuilder.subSpecies(stripped);
                    i++;
                    break;
                } else {
                    // Otherwise the word extends the species name, and the active slots move to
                    // the taxon's second and third qualifiers.
                    txBuilder.speciesAdd(stripped);
                    q1 = txBuilder.getQualifier(1);
                    q2 = txBuilder.getQualifier(2);
                }
            }
        }
        // empty species name means error in parse, so return null:
        if (txBuilder.getName()
                     .isEmpty()) {
            return null;
        }
        if (i < arr.length) {
            // we have an author!
            q1 = txBuilder.getQualifier(2);
            // Author words are stripped against the third and fourth species slots and joined with
            // single spaces.
            q2 = txBuilder.getQualifier(3);
            while (i < arr.length) {
                String stripped = TaxonQual.stripQualifiers(arr[i], q1, q2);
                if (!stripped.isEmpty()) {
                    txBuilder.author((txBuilder.getAuthor()
                                               .isEmpty() ? "" : txBuilder.getAuthor() + " ") + stripped);
                }
                i++;
            }
        }
        return new BuilderPair(txBuilder, genBuilder);
    }

    /**
     * Builders copied from an existing taxon and its genus, so they can be edited without touching
     * the model objects.
     */
    public static BuilderPair copy(Taxon taxon) {
        Genus.Builder genBuilder = Genus.Builder.copyOf(taxon.getGenus());
        Taxon.Builder txBuilder = Taxon.Builder.copyOf(taxon);
        return new BuilderPair(txBuilder, genBuilder);
    }

    /**
     * Holder for a matching taxon builder and genus builder; neither may be null.
     */
    public static class BuilderPair {
        public final Taxon.Builder taxonBuilder;
        public final Genus.Builder genusBuilder;

        BuilderPair(Taxon.Builder txBuilder, Genus.Builder genBuilder) {
            if (txBuilder == null || genBuilder == null) {
                throw new IllegalArgumentException("Attempt to create BuilderPair with one or more null Builder");
            }
            taxonBuilder = txBuilder;
            genusBuilder = genBuilder;
        }

        /**
         * Genus, optional subgenus, species and optional subspecies, separated by spaces;
         * qualifiers and author are left out.
         */
        @Override
        public String toString() {
            String s = genusBuilder.getName();
            if (!genusBuilder.getSubGenus()
                             .isEmpty()) {
                s += " " + genusBuilder.getSubGenus();
            }
            s += " " + taxonBuilder.getName();
            if (!taxonBuilder.getSubSpecies()
                             .isEmpty()) {
                s += " " + taxonBuilder.getSubSpecies();
            }
            return s;
        }
    }

    /**
     * Reads one taxon element of an XML import. The genus and species IDs are required; the genus
     * qualifiers GQ1 to GQ4 go into slots 0 to 3 and the species qualifiers SQ1 to SQ4 into slots
     * 4 to 7. The taxon is added through the workspace addTaxon with the XML IDs, its donor
     * strings are set, and each ImageSet element below it is stored and attached to the species
     * ID.
     */
    Taxon parseTaxon(org.jdom2.Element xml, ZipFile zip) throws SBException, SQLException {
        Taxon taxon;
        // all fields in species and genus
        String cat_mnem = "";
        int genID, specID;
        Genus.Builder genBuilder = new Genus.Builder();
        Taxon.Builder txBuilder = new Taxon.Builder();

        String strg, strgID;
        if ((strg = xml.getChildText("Category")) != null) {
            cat_mnem = strg;
        }
        strgID = xml.getChildTextNormalize("GenusID");
        if (strgID == null) {
            throw new SBException("ID null in XML - invalid");
        }
        // Non-numeric IDs throw NumberFormatException from parseInt rather than SBException.
        genID = Integer.parseInt(strgID);

        strgID = xml.getChildTextNormalize("SpeciesID");
        if (strgID == null) {
            throw new SBException("ID null in XML - invalid");
        }
        specID = Integer.parseInt(strgID);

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
        if ((strg = xml.getChildText("URL")) != null) {
            txBuilder.url(strg);
        }
        // the year is appended to the author
        strgID = xml.getChildTextNormalize("Year");
        // The year is appended to the author; for example, author "Ab" and year 1901 give "Ab
        // 1901", and a year with no author becomes the author text on its own.
        if (strgID != null) {
            if (!txBuilder.getAuthor()
                          .isEmpty()) {
                strgID = txBuilder.getAuthor() + " " + strgID;
            }
            txBuilder.author(strgID);
        }
        taxon = addTaxon(txBuilder, genBuilder, cat_mnem, specID, genID);
        // Donor strings come from the stored taxon's own rendering without author: one with
        // italics, one without.
        taxon.donorString = taxon.toString(/*italics=*/true, /*author =*/false);
        taxon.noAuthorDonorString = taxon.toString(/*italics=*/false, /*author =*/false);
        // Get the images
        Iterator<org.jdom2.Element> imageSetElementIterator =
                xml.getDescendants(new org.jdom2.filter.ElementFilter("ImageSet"));
        while (imageSetElementIterator.hasNext()) {
            org.jdom2.Element xmlImageSet = imageSetElementIterator.next();
            // Add the images that belong to this image set
            Iterator<org.jdom2.Element> imageIterator =
                    xmlImageSet.getDescendants(new org.jdom2.filter.ElementFilter("Image"));
            List<ImageRecord> imageRecords = new ArrayList<>();
            while (imageIterator.hasNext()) {
                org.jdom2.Element imageElement = imageIterator.next();
                String idString = imageElement.getChildTextNormalize("ImageID");
                if (idString == null) {
                    throw new SBException("ID null in XML - invalid");
                }
                int imageID = Integer.parseInt(idString);
                String fileName = imageElement.getChildTextNormalize("File");
                String caption = imageElement.getChildTextNormalize("Caption");
                imageRecords.add(new ImageRecord(imageID, caption, fileName));
            }
            // The image set is stored first so that its returned ID can be used for the
            // TaxonImageSet.
            int imageSetID = sbdb.getImageRecordService()
                                 .storeImageSet(0, imageRecords, sbdb.getImageLoader());
            // create the TaxonImageSet based on the ImageSet stored above
            TaxonImageSet taxonImageSet = new TaxonImageSet(imageSetID, specID, true);
            sbdb.getTaxonImageService()
                .addTaxonImageSet(specID, taxonImageSet);
        }
        return taxon;
    }

    /**
     * Reads a genus element with the same fields as the genus part of parseTaxon. If the ID is
     * already cached, the XML must describe an equal genus, compared with a category holding just
     * the mnemonic, and the cached genus is returned; a mismatch throws SBException. Otherwise the
     * genus is added through addGenus with the XML ID.
     */
    Genus parseGenus(org.jdom2.Element xml, ZipFile zip) throws SBException {
        // all fields in species and genus
        String cat_mnem = "";
        int genID;
        Genus.Builder genBuilder = new Genus.Builder();
        String strg;
        if ((strg = xml.getChildText("Category")) != null) {
            cat_mnem = strg;
        }
        String strgID = xml.getChildTextNormalize("GenusID");
        if (strgID == null) {
            throw new SBException("ID null in XML - invalid");
        }
        genID = Integer.parseInt(strgID);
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
            // assumes unique IDs!
            genBuilder.genus.setCategory(new com.valdetix.model3.taxon.Category(cat_mnem));
            if (!genera.get(genID)
                      .equalsBuilder(genBuilder, false)) {
                throw new SBException("Mismatching genera in workspace with ID " + genID);
            }
            return genera.get(genID);
        }
        return addGenus(genBuilder, cat_mnem, genID);
    }

    /**
     * Called on the database-side map to link an unlinked workspace taxon to a database taxon. The
     * category is used when it exists here. An empty category matches any, and an unknown one
     * either ends the attempt or is dropped, depending on ignoreUnknownCategories. The first
     * sorted match becomes the link.
     */
    void matchTaxon(Taxon wsTx, boolean ignoreUnknownCategories) throws SQLException {
        if (wsTx.getLink() != null) {
            return;
        }
        loadCategories();
        com.valdetix.model3.taxon.Taxon query = wsTx.getTaxonCopy();

        com.valdetix.model3.taxon.Category category = query.getGenus()
                                                             .getCategory();
        if (category == null || category.getMnemonic()
                                        .isEmpty()) {
            // match without category when none is set
            category = null;
        } else if (findCategory(category.getMnemonic()).isEmpty()) {
            // the caller asked us to fail if the category doesn't exist.
            if (!ignoreUnknownCategories) {
                return;
            }
            // the caller asked us to try without category, in order to get some form of match
            category = null;
        }
        // else: the category specified exists, and the match uses it
        query.getGenus()
             .setCategory(category);

        // first match on species name
        query.setAlphaCode("%");
        List<com.valdetix.model3.taxon.Taxon> matchingTaxa = findMatchingTaxa(query, null, SearchMode.LOOKUP);
        // Retried only when the species is non-empty, does not start with "sp." and has no
        // subspecies.
        if (matchingTaxa.isEmpty() && !query.getSpecies()
                                            .isEmpty() && !query.getSpecies()
                                                                .startsWith("sp.") &&
                query.getSubSpecies()
                     .isEmpty()) {
            // try mapping species name to species and subspecies name
            String[] s = query.getSpecies()
                              .split("\\s+");
            // For example, species "alba minor" is retried as species "alba" with subspecies
            // "minor"; with three words, the last two form the subspecies.
            if (s.length > 1) {
                String species = s[0];
                int l = 1;
                String subSpec = s[l++];
                while (l < s.length) {
                    subSpec += " " + s[l++];
                }
                query.setSpecies(species);
                query.setSubSpecies(subSpec);
                matchingTaxa = findMatchingTaxa(query, null, SearchMode.LOOKUP);
            }
        } else if (matchingTaxa.isEmpty() && !query.getSpecies()
                                                   .isEmpty() && !query.getSubSpecies()
                                                                       .isEmpty()) {
            //try mapping species and subspecies name to species name
            String species = query.getSpecies() + " " + query.getSubSpecies();
            query.setSpecies(species);
            query.setSubSpecies("");
            matchingTaxa = findMatchingTaxa(query, null, SearchMode.LOOKUP);
        }
        if (!matchingTaxa.isEmpty()) {
            // we found the match
            Taxon dbTaxon = getTaxon(matchingTaxa.get(0)
                                                 .getSpecID());
            wsTx.setLink(dbTaxon);
        }
    }

    /**
     * Called on the workspace map, which is asserted to be unconnected, to link each given genus
     * to the first sorted match from the database's genus service. Each genus must be the very
     * instance cached here, and linked genera are skipped. An empty mnemonic matches any category;
     * one missing from the database is either skipped or dropped, depending on ignoreCategory.
     */
    void matchGenera(SBdb db, Collection<Genus> toMatch, boolean ignoreCategory) throws SQLException {
        assert !sbdb.isConnected();
        for (Genus genus : toMatch) {
            if (getGenus(genus.getGenID()) != genus) {
                throw new IllegalArgumentException("Genus mismatch with ID: " + genus.getGenID());
            }
            if (genus.getLink() != null) {
                continue;
            }
            com.valdetix.model3.taxon.Genus query = genus.getGenusCopy();
            String cat_mnem = genus.getCategoryMnemonic();
            if (cat_mnem.isEmpty()) {
                query.setCategory(null);
            } else if (!cat_mnem.isEmpty() && db.getCategory(cat_mnem) == null) {
                if (!ignoreCategory) {
                    // don't try to match if we can't guarantee the same category afterwards.
                    continue;
                }
                query.setCategory(null);
            }
            List<com.valdetix.model3.taxon.Genus> matchingGenera =
                    db.getGenusService()
                      .findMatchingGenera(query, SearchMode.LOOKUP);
            if (!matchingGenera.isEmpty()) {
                genus.setLink(db.getGenus(matchingGenera.get(0)
                                                        .getGenID()));
            }
        }
    }

    /**
     * Counts genus rows in the database, not cached genera; gives 0 if the count query returns no
     * row.
     */
    public int getGenusCount() {
        try {
            String sql = "SELECT count(gen_id) AS ngenera FROM " + sbdb.DBTableName("GENUS");
            try (Statement stmt = sbdb.getDatabase()
                                      .createStatement();) {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                if (!rs.next()) {
                    return 0;
                }
                return rs.getInt("ngenera");
            }
        } catch (SQLException sql) {
            throw SuppressedSQLException.withoutRollback(sql);
        }
    }

    /**
     * Counts species rows in the database; getSize counts cached taxa instead.
     */
    public int getTaxonCount() {
        try {
            String sql = "SELECT count(spec_id) AS nspecies FROM " + sbdb.DBTableName("species");
            int nSpecies = 0;
            try (Statement stmt = sbdb.getDatabase()
                                      .createStatement()) {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                if (rs.next()) {
                    nSpecies = rs.getInt("nspecies");
                }
            }
            return nSpecies;
        } catch (SQLException sql) {
            throw SuppressedSQLException.withoutRollback(sql);
        }
    }

    /**
     * Receives genus updates from updateGenus and deletions from deleteGenera and refreshTaxa.
     */
    private final WeakListenerList<GenusServiceListener> genusServiceListeners = new WeakListenerList<>();

    /**
     * Registers a listener to listen for events sent from the GenusService.  Uses a WeakListener
     * to prevent the Object from staying in memory.  When the listener is
     * out of scope by the calling object, it will be removed by the WeakListener.
     *
     * @param listener - the listener to be added.
     */
    public void addListener(GenusServiceListener listener) {
        genusServiceListeners.addListener(listener);
    }

    /**
     * Removes a listener from listening to events sent from the GenusService.
     *
     * @param listener - the listener to be removed.
     */
    public void removeListener(GenusServiceListener listener) {
        genusServiceListeners.deleteListener(listener);
    }

    /**
     * Receives taxon updates and deletions from the update, delete, merge and refresh paths, and
     * from taxon detail changes this map hears as a TaxonListener.
     */
    private final WeakListenerList<TaxonServiceListener> taxonServiceListeners = new WeakListenerList<>();

    /**
     * Registers a listener to listen for events sent from the TaxonService.
     *
     * @param listener - the listener to be added.
     */
    public void addListener(TaxonServiceListener listener) {
        taxonServiceListeners.addListener(listener);
    }

    /**
     * Removes a listener from listening to events sent from the TaxonService.
     *
     * @param listener - the listener to be removed.
     */
    public void removeListener(TaxonServiceListener listener) {
        taxonServiceListeners.deleteListener(listener);
    }

    /**
     * Per-taxon deletions are not forwarded here; deleteTaxa, merge and refreshTaxa send their own
     * taxaDeleted events.
     */
    @Override
    public void onTaxonDelete(Taxon taxon) {
        // nothing to do
    }

    /**
     * The copy is taken once, before notifying, so every listener receives the same snapshot.
     */
    @Override
    public void onTaxonDetailsUpdated(Taxon taxon) {
        com.valdetix.model3.taxon.Taxon t = taxon.getTaxonCopy();
        // the updated taxon is notified to anyone interested
        taxonServiceListeners.notify(listener -> listener.taxonUpdated(t));
    }
}
