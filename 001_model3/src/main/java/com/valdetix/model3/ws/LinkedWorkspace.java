/*
 * Records which workspace users, taxa and abundance schemes correspond to rows in the connected
 * database. Each correspondence is a map from workspace ID to database ID, where null means not
 * yet linked. The constructor seeds every map with all workspace IDs set to null, so the gaps can
 * be found later. Matching methods fill links by lookup, the add methods create missing database
 * rows and link them, and setters let a caller force or clear a single link. addUnmatchedTaxa
 * requires every user to be linked first, because new rows take their creator and modifier IDs
 * from the user map.
 */
package com.valdetix.model3.ws;

import com.valdetix.model3.audit.Audit;
import com.valdetix.model3.audit.AuditImpl;
import com.valdetix.model3.taxon.Category;
import com.valdetix.model3.taxon.Genus;
import com.valdetix.model3.taxon.SearchMode;
import com.valdetix.model3.taxon.Taxon;
import com.valdetix.model3.taxon.process.TaxonAdd;
import com.valdetix.model3.user.User;
import com.valdetix.model3.well.analysis.hdr.AbundanceScheme;
import com.valdetix.model3.ws.reader.ParsedWorkspace;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import model3.SBdb;
import model3.Sample;
import model3.Smpdtl;
import model3.TxGroup;
import model3.Well;

import util.SBException;
import util.SBPermissionException;

/**
 * First step in import: link workspace objects to database objects with matching data
 */
public class LinkedWorkspace {

    private static final Logger LOGGER = Logger.getLogger(LinkedWorkspace.class.getName());

    // used to access more parsed info than the standard model (eg donor string not otherwise available)
    private final ParsedWorkspace parsedWorkspace;

    public final Workspace sourceModel;
    public final SBdb targetModel;

    /**
     * Both models are checked in init, so construction throws IllegalStateException unless the
     * workspace reports itself disconnected and the database connected.
     */
    public LinkedWorkspace(ParsedWorkspace workspace, SBdb targetModel) {
        this.parsedWorkspace = workspace;
        this.sourceModel = workspace.getWorkspace();
        this.targetModel = targetModel;
        init();
    }

    /**
     * Key is the workspace user ID and value the database user ID, or null while unmatched; a key
     * removed by setUserLink no longer counts as unmatched.
     */
    private final HashMap<Integer, Integer> userLink = new HashMap<>();
    /**
     * Workspace spec ID to database spec ID, or null while unmatched; excludeTaxa and setTaxonLink
     * with null remove keys instead of storing null.
     */
    private final HashMap<Integer, Integer> taxonLink = new HashMap<>();
    /**
     * Workspace abundance scheme ID to database scheme ID, null while unlinked.
     */
    private final HashMap<Integer, Integer> abundanceSchemeLink = new HashMap<>();

    private void init() {
        if (sourceModel.isConnected()) {
            throw new IllegalStateException("Source model connected in Linked Workspace");
        }
        if (!targetModel.isConnected()) {
            throw new IllegalStateException("Target model not connected in Linked Workspace");
        }
        // Every workspace ID starts with a null value; duplicate IDs collapse to one key.
        sourceModel.getUserService().getAllUsers().forEach(user -> userLink.put(user.getUserID(), null));
        sourceModel.getTaxonService().getAllTaxa().forEach(taxon -> taxonLink.put(taxon.getSpecID(), null));
        sourceModel.getAbundanceSchemeService().getAllAbundanceSchemes().forEach(abundanceScheme -> abundanceSchemeLink.put(abundanceScheme.getAbnSchID(), null));
    }

    // shared

    /**
     * Tests for links between the models, where the link can be null.
     * @param sourceObject object from workspace
     * @return true if the object has a link to the target model, false otherwise or for unsupported types
     */
    public boolean isLinked(Object sourceObject) {
        // An ID absent from the map, such as one cleared through a setter, also yields false,
        // since get returns null.
        if (sourceObject instanceof User u) {
            return userLink.get(u.getUserID()) != null;
        } else if (sourceObject instanceof Taxon t) {
            return taxonLink.get(t.getSpecID()) != null;
        } else if (sourceObject instanceof AbundanceScheme abundanceScheme) {
            return abundanceSchemeLink.get(abundanceScheme.getAbnSchID()) != null;
        } else {
            return false;
        }
    }

    // User

    public void matchUnmatchedUsers() {
        // Users already linked are skipped, so links set by setUserLink are kept; the only match
        // criterion is an equal abbreviation.
        for (User sourceUser : sourceModel.getUserService().getAllUsers()) {
            if (userLink.get(sourceUser.getUserID()) != null) {
                continue;
            }
            // link if find existing user
            targetModel.getUserService().findUserByAbr(sourceUser.getAbr()).ifPresent(targetUser ->
                userLink.put(sourceUser.getUserID(), targetUser.getUserID()));
        }
    }

    /**
     * Repeats the abbreviation match, then creates a database user for any still unlinked user
     * that has both a name and a discipline; users lacking either stay null and keep
     * hasUnmatchedUsers true.
     */
    public void addUnmatchedUsers() throws SQLException, SBException {
        for (User sourceUser : sourceModel.getUserService().getAllUsers()) {
            if (userLink.get(sourceUser.getUserID()) != null) {
                continue;
            }
            // link if find existing user
            targetModel.getUserService().findUserByAbr(sourceUser.getAbr()).ifPresent(targetUser ->
                userLink.put(sourceUser.getUserID(), targetUser.getUserID()));
            // add new user if not found
            if (userLink.get(sourceUser.getUserID()) == null && sourceUser.getName() != null && sourceUser.getDiscipline() != null) {

                // If addUser throws, users handled earlier in the loop stay added and linked, and
                // the rest remain unmatched.
                userLink.put(sourceUser.getUserID(), targetModel.addUser(sourceUser.getAbr(), sourceUser.getName(), null,

                    sourceUser.getDiscipline(), sourceUser.getColour(), null, 0).getUserID());
            }
        }
    }

    /**
     * Set or clear a user link.
     * @param sourceUserID workspace user which needs a link or to be cleared of a link
     * @param targetUserID database user to link to (or null to clear a link)
     */
    public void setUserLink(int sourceUserID, Integer targetUserID) {
        // Both IDs are checked against their models before the map changes, so an unknown ID
        // throws and leaves the link as it was.
        sourceModel.getUserService().findUser(sourceUserID).orElseThrow(() ->
            new IllegalStateException("User not found in source model"));

        if (targetUserID != null) {
            targetModel.getUserService().findUser(targetUserID).orElseThrow(() ->
                new IllegalStateException("User not found in target model"));
            userLink.put(sourceUserID, targetUserID);
        } else {
            // Clearing removes the key rather than storing null, so hasUnmatchedUsers stops
            // reporting this user, while matchUnmatchedUsers still sees it as unlinked and may
            // relink it.
            userLink.remove(sourceUserID);
        }

    }

    /**
     * @param sourceUser workspace user
     * @return the linked user, or empty if no such user was found
     */
    public Optional<User> getUserLink(User sourceUser) {
        Integer targetUserID = userLink.get(sourceUser.getUserID());
        if (targetUserID != null) {
            return targetModel.getUserService().findUser(targetUserID);
        } else {
            return Optional.empty();
        }
    }

    public boolean hasUnmatchedUsers() {
        // True when any seeded user still maps to null; an empty workspace gives false.
        return userLink.entrySet().stream().anyMatch(entry -> entry.getValue() == null);
    }

    private void checkUserLinks() {
        if (hasUnmatchedUsers()) {
            throw new IllegalStateException("Users not matched");
        }
    }

    // taxon

    public void setTaxonLink(int sourceSpecID, Integer targetSpecID) {
        // Same rules as setUserLink: unknown IDs throw before any change, and a null target
        // removes the key.
        sourceModel.getTaxonService().findTaxon(sourceSpecID).orElseThrow(() ->
            new IllegalStateException("Taxon not found in source model"));

        if (targetSpecID != null) {
            targetModel.getTaxonService().findTaxon(targetSpecID).orElseThrow(() ->
            new IllegalStateException("Taxon not found in target model"));
            taxonLink.put(sourceSpecID, targetSpecID);
        } else {
            taxonLink.remove(sourceSpecID);
        }
    }

    /**
     * @param sourceTaxon workspace taxon
     * @return the linked taxon, or empty if no such taxon was found
     */
    public Optional<Taxon> getTaxonLink(Taxon sourceTaxon) {
        Integer targetSpecID = taxonLink.get(sourceTaxon.getSpecID());
        if (targetSpecID != null) {
            return targetModel.getTaxonService().findTaxon(targetSpecID);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Get the "donor string" for a taxon
     * @param specID taxon
     * @return donor string, or empty if not available
     */
    public String getDonorString(int specID) {
        // Reads the parsed workspace because the donor string is not held on the model's taxon; a
        // taxon without parsed info gives the empty string.
        return parsedWorkspace.getParsedTaxonInfo(specID).map(ParsedWorkspace.ParsedTaxonInfo::donorString).orElse("");
    }

    /**
     * @param ignoreUnknownCategories if true, a category not found in the target is cleared instead of skipping the taxon
     */
    public void matchUnmatchedTaxa(boolean ignoreUnknownCategories) {

        for (Taxon wsTx : sourceModel.getTaxonService().getAllTaxa()) {
            if (taxonLink.get(wsTx.getSpecID()) != null) {
                continue;
            }

            Category cat = wsTx.getGenus().getCategory();
            // A blank mnemonic means the workspace taxon has no category, so the lookup is made
            // with none.
            if (cat.getMnemonic().isEmpty()) {
                // no category
                cat = null;
            } else {
                // Without ignoreUnknownCategories, a taxon whose category is missing from the
                // database stays unlinked here; addUnmatchedTaxa may still resolve it through a
                // unique genus.
                if (targetModel.getCategoryService().findCategory(cat.getMnemonic()).isEmpty()) {
                    if (ignoreUnknownCategories) {
                        // category not found in target
                        cat = null;
                    } else {
                        continue;
                    }
                }
            }
            // The taxon and its genus are copied so that changing category, species and subspecies
            // for the lookup never alters the workspace objects.
            Taxon copy = Taxon.copy(wsTx);
            copy.setGenus(Genus.copy(wsTx.getGenus()));
            copy.getGenus().setCategory(cat);
            List<Taxon> matchingTaxa = targetModel.getTaxonService().findMatchingTaxa(copy, null, SearchMode.LOOKUP);
            // Only after the plain lookup fails: a species of two or more words, with no
            // subspecies and not starting with sp., is split at the first space, e.g. "alpha beta
            // gamma" becomes species "alpha" and subspecies "beta gamma".
            if (matchingTaxa.isEmpty() && !wsTx.getSpecies().isEmpty() && !wsTx.getSpecies().startsWith("sp.") && wsTx.getSubSpecies().isEmpty()) {
                // try splitting species into species and subspecies (e.g. "parvula septifer")
                String[] s = wsTx.getSpecies().split("\\s+");
                if (s.length > 1) {
                    String species = s[0];
                    int l = 1;
                    String subSpec = s[l++];
                    while (l < s.length) subSpec += " " + s[l++];
                    copy.setSpecies(species);
                    copy.setSubSpecies(subSpec);
                    matchingTaxa = targetModel.getTaxonService().findMatchingTaxa(copy, null, SearchMode.LOOKUP);
                }
            } else if (matchingTaxa.isEmpty() && !wsTx.getSpecies().isEmpty() && !wsTx.getSubSpecies().isEmpty()) {
                // try combining subspecies to species
                String species = wsTx.getSpecies() + " " + wsTx.getSubSpecies();
                // Reached when the lookup failed and both parts are set, e.g. species "alpha" and
                // subspecies "beta" retry as species "alpha beta" with an empty subspecies.
                copy.setSpecies(species);
                copy.setSubSpecies("");
                matchingTaxa = targetModel.getTaxonService().findMatchingTaxa(copy, null, SearchMode.LOOKUP);
            }
            if (!matchingTaxa.isEmpty()) {
                // When several database taxa match, the first in the returned list is linked.
                Taxon match = matchingTaxa.get(0);
                taxonLink.put(wsTx.getSpecID(), match.getSpecID());
                targetModel.getTaxonImageService().hasTypeImage(match.getSpecID());
            }
        }
    }

    /**
     * Returns how many unmatched taxa were skipped for lack of a category; taxa whose add fails
     * are only logged, not counted, and stay null in taxonLink.
     */
    public int addUnmatchedTaxa() {
        // Fails fast if any user is unmatched, since getAuditForTarget maps audit user IDs through
        // userLink.
        checkUserLinks();
        // Matching runs first with unknown categories not ignored, so only taxa still null
        // afterwards are added.
        matchUnmatchedTaxa(false);
        // IDs are collected into a list before the loop because the loop writes to taxonLink.
        List<Integer> unmatchedSpecIDs = taxonLink.entrySet().stream().filter(entry -> entry.getValue() == null).map(Map.Entry::getKey).toList();
        int unknownCategory = 0;
        for (Integer specID : unmatchedSpecIDs) {
            Taxon sourceTaxon = sourceModel.getTaxonService().findTaxon(specID).get();
            Optional<Category> category = targetModel.getCategoryService().findCategory(sourceTaxon.getGenus().getCategory().getMnemonic());
            if (category.isEmpty()) {
                // fall back to the category of a uniquely matching genus
                Genus query = Genus.copy(sourceTaxon.getGenus());
                query.setCategory(null);
                List<Genus> matchingGenera = targetModel.getGenusService().findMatchingGenera(query, SearchMode.LOOKUP);
                // The genus fallback applies only when exactly one database genus matches with
                // category ignored; zero or several leave the category empty and the taxon counted
                // as unknown.
                if (matchingGenera.size() == 1) {
                    category = Optional.of(matchingGenera.get(0).getCategory());
                }
            }
            if (category.isEmpty()) {
                unknownCategory++;
            } else {
                // Genus and taxon are built with ID 0 and with audits whose user IDs are remapped
                // to database users.
                Genus targetGenus = new Genus(0, getAuditForTarget(sourceTaxon.getGenus().getAudit()));
                Genus.copyFields(targetGenus, sourceTaxon.getGenus(), false);
                targetGenus.setCategory(category.get());
                
                Taxon targetTaxon = new Taxon(0, getAuditForTarget(sourceTaxon.getAudit()));
                Taxon.copyFields(targetTaxon, sourceTaxon, false);

                targetTaxon.setGenus(targetGenus);
                TaxonAdd txAdd = TaxonAdd.attemptAddWithoutConfirmations(targetModel.getTaxonService(), targetModel.getGenusService(),
                    targetTaxon);
                if (txAdd.succeeded()) {
                    // On success the new database spec ID becomes the link.
                    taxonLink.put(specID, txAdd.getSpecID());
                } else {

                    LOGGER.log(Level.WARNING, "Failed taxon add: " + txAdd.getResult().resultMessage());
                }

            }
        }
        return unknownCategory;
    }

    /**
     * Copies every audit field, then replaces the creator with its linked database ID; the
     * modifier is remapped only when the source creator ID is positive, otherwise it keeps the
     * workspace value copied from the source.
     */
    private AuditImpl getAuditForTarget(Audit sourceAudit) {
        AuditImpl targetAudit = new AuditImpl();
        targetAudit.copyFields(sourceAudit);

        targetAudit.setCreatorID(userLink.get(sourceAudit.getCreatorID()));
        // modifier is only mapped when a creator is set
        if (sourceAudit.getCreatorID() > 0) {
            targetAudit.setModifierID(userLink.get(sourceAudit.getModifierID()));
        }
        return targetAudit;
    }

    /**
     * Removes the given taxa from the workspace: their occurrences are excluded from every sample
     * detail of every well, they are deleted from every taxon group, then from the taxon service,
     * and their keys leave taxonLink so they no longer count as unmatched.
     */
    public void excludeTaxa(List<model3.Taxon> taxa) {

        try {
            Iterator<Well> it = sourceModel.getWellIterator();
            while (it.hasNext()) {
                Well well = it.next();
                Iterator<Sample> sit = well.getSamples().iterator();
                while (sit.hasNext()) {
                    Sample sample = sit.next();
                    Iterator<Smpdtl> dit = sample.getSmpdtls().iterator();
                    while (dit.hasNext()) {
                        Smpdtl dtl = dit.next();
                        dtl.excludeOccur(taxa);
                    }
                }
            }

            // delete taxa from groups
            for (TxGroup group : sourceModel.getTxGroups()) {
                group.deleteTaxa(taxa);
            }

        } catch (SBPermissionException pe) {
            // Checked exceptions become unchecked, so a failure partway leaves earlier wells and
            // groups already changed and the taxa still in the taxon service and taxonLink.
            throw new RuntimeException("Unexpected permission exception deleting taxa from group in workspace", pe);
        } catch (SQLException sql) {
            throw new RuntimeException("Unexpected exception loading samples in workspace", sql);
        }

        sourceModel.getTaxonService().deleteTaxa(taxa.stream().map(model3.Taxon::getSpecID).toList());
        taxa.forEach(taxon -> taxonLink.remove(taxon.getSpecID()));
    }
}
