package model2_1;

import java.awt.Color;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Observer;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.swing.JComboBox;

import model2_1.api.Discipline;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;

/** Controller for the SamplesBase system. Controller holds all of the actions that modify the workspace to ensure that
 * all relationships between tables are maintained.
 *
 */
public class SBdb extends SBObservable implements Observer {

    private Connection connection = null;

    private NextControl nextControl;

    private boolean useSampleTops = false;
    boolean allowMultipleEnvSchemes = false;
    boolean allowCountryCase = false;

    /* Several classes collaborate to implement the sample classification functionality */
    private final TaxaMap taxa;
    private final EventDictionary events;

    /** Overlays keyed by overlay ID */
    private HashMap <Integer, Overlay> overlays = null;

    /** Colours used for categories, keyed by category abbreviation
     *
     */
    private HashMap <String, Color> catColours= null;

    /** HashMap of species types currently loaded */
    private HashMap <Integer, String> specTypes = null;

    /** Definitions used in logs */
    private HashMap <String, LogDef> logDef;

    private TreeMap<Integer, TxGroupSet> sets= null;
    private HashMap<Integer, TxGroup> txGroups = null;
/***************************************************************************************************************************************
 *  Taxon methods
 ***************************************************************************************************************************************/
	/** Get the Taxon based on the Donor string (sub-set string) and taxon ID. Creates a new taxon if there is no
	 * matching taxon. Note that the taxon is not added to the workspace.
	 * @param donorString the String from the sub-set being imported to samplesbase.
	 * @param taxonID
	 * @return Taxon
	 */
	public Taxon getTaxon(String donorString, int taxonID, boolean logImports) {
		// An existing taxon for this donor string and ID is reused. Otherwise one is parsed but
		// not added to the workspace.
		Taxon taxon = taxa.getTaxon(donorString, taxonID);
		if (taxon==null) {
			taxon = taxa.parse(donorString, taxonID, logImports);
		}
		return taxon;
	}
	public Taxon getTaxon(Taxon.Builder builder) {
		return taxa.getTaxon(builder);
	}
	public void removeTaxon(Taxon taxon) {
		taxa.removeTaxon(taxon);
	}
	/** Returns a list of Category objects based on categories in the workspace
	 * @return
	 */
	public List<Category> getCategoryList() throws SQLException {
        return taxa.getCategories();
	}
	public Category addCategory(String mnem, Discipline discID, String name, Color colour) throws SQLException {
        return taxa.addCategory(mnem, discID, name, colour);
    }

    public void deleteCategory(Category cat) throws SQLException, SBException {
        taxa.deleteCategory(cat);
    }

    public void updateCategory(Category cat, String abr, Discipline discID, String description, Color colour) throws SQLException {
        taxa.updateCategory(cat, abr, discID, description, colour);
    }
	/** Load the list of genera that occur in each of the categories in the workspace
	 * @throws SQLException
	 */
	public void loadCatGenOcc() throws SQLException {
 		taxa.loadCatGenOcc();
	}
	/** Set the category of the taxon with the given species ID
	 * @param specID
	 * @param cat_mnem
	 */
	public void setTaxonCat(int specID, String cat_mnem) {
		taxa.setTaxonCat(specID, cat_mnem);
	}
	public void fillCatCombo(JComboBox combo, boolean mnemOnly, Discipline discID) throws SQLException {
		taxa.fillCatCombo(combo, mnemOnly, discID);
	}
	public void setCatSelection(JComboBox combo, String mnem) {
		int selection = 0;
       for (int i=0; i<combo.getModel().getSize(); i++) {
           String comboString = (String) combo.getModel().getElementAt(i);
           // Combo entries start with the mnemonic followed by a space. When no entry matches, the
           // first entry (index 0) is selected.
           if (!comboString.isEmpty() && comboString.split(" ")[0].equals(mnem)) {
               selection = i;
               break;
           }
       }
       combo.setSelectedIndex(selection);
   }
	/** This function searches for existing matches for the taxon based on mutually exclusive fuzzy matches
	 * @return Array taxa that match exclusive fuzzy.
	 */
	public Taxon [] lookupSpecies (String cat_mnem, String genus, String subGenus, String species, String subSpecies,
                                   Qualifier gq1, Qualifier gq2, Qualifier gq3, Qualifier gq4,
                                   Qualifier sq1, Qualifier sq2, Qualifier sq3, Qualifier sq4)
			throws SQLException {
		return taxa.lookupSpecies(cat_mnem, genus, subGenus, species, subSpecies, gq1, gq2, gq3, gq4, sq1, sq2, sq3, sq4);
	}
	public Genus [] lookupGenus (Genus.Builder genBuilder) throws SQLException {
		return taxa.lookupGenus(genBuilder);
	}
	public List<Genus> searchGenera(Genus.Builder genBuilder) throws SQLException {
		return taxa.searchGenera(genBuilder);
	}
	/** Check to see if the Genus specified by the genID is currently in use by the taxonomy subsystem. Throws SBException if genus deletion not allowed
	 * @param genID
	 * @throws SQLException
	 */
	public void checkDeleteGenus(int genID) throws SQLException, SBException {
		taxa.checkDeleteGenus(genID);
	}
	public Taxon lookupTaxon(String alphaCode) throws SQLException {
		return taxa.lookupTaxon(alphaCode);
	}
	public void lookupTaxonLink(Taxon taxon) throws SQLException {
		/* Ensure that taxon links are loaded */
		taxa.lookupTaxonLink(taxon);
	}
	/** Creates a new Genus from the builder
	 * @param genBuilder
	 * @return
	 * @throws SQLException
	 */
	public Genus addGenus(Genus.Builder genBuilder) throws SQLException {
		return taxa.addGenus(genBuilder);
	}
	/** Creates a new Taxon from the builder
	 * @param txBuilder
	 * @return
	 */
	public Taxon addTaxon(Taxon.Builder txBuilder) throws SQLException, SBPermissionException {
        return taxa.addTaxon(txBuilder);
    }
	/** Adds a taxon to an unconnected workspace (import from sub-set)
	 * @param txBuilder
	 * @param genBuilder
	 * @param cat_mnem
	 * @param specID
	 * @return
	 * @throws SBException
	 * @throws IllegalStateException when called for a connected workspace
	 */

    public Taxon addTaxon(Taxon.Builder txBuilder, Genus.Builder genBuilder, String cat_mnem, int specID, String donorString) throws SQLException, SBException {
		// Only unconnected workspaces import this way. A species ID that is already present must
		// match both the taxon builder and the genus builder, or import stops with SBException.
		// The category is applied to the genus builder first, so the genus comparison includes it.
		if (isConnected()) throw new IllegalStateException("Attempt to add Taxon to database");
		Taxon taxon = taxa.get(specID);
		if (taxon==null) {
			taxon = taxa.addTaxon(txBuilder, genBuilder, cat_mnem, specID, null);
			// The donor string is set only on a newly created taxon. An existing matching taxon
			// keeps its own.
			taxon.donorString = donorString;
		} else { // Check to see if it is the same taxon
			Category cat = taxa.getCategory(cat_mnem);
			if (cat!=null) {
				genBuilder.category(cat);
			}
			if (!taxon.equalsBuilder(txBuilder) || !taxon.getGenus().equalsBuilder(genBuilder, false)) {
				throw new SBException("Duplicate species IDs in workspace for: " + taxon.toString() + " and " +
						genBuilder.getName() + " " + txBuilder.getName());
			}
		}
    	return taxon;
    }
	/** Copy the linked taxon with the given species ID.
	 */
	public void copyLinkedTaxon(int specID) {
		taxa.copyLink(specID);
	}
	/** Adds a copy of the event to the event dictionary.
	 * @param evID
	 */
	public void copyLinkedEvent(int evID) {
		events.copyLink(evID);
	}
	  /****************************************************************************
  	 * return	taxon category with the specified mnemonic
  	 * @param mnem mnemonic
  	 * @return category
  	 */
  		public Category getCategory(String mnem) throws SQLException {
  			return taxa.getCategory(mnem);
  		}
  	  /****************************************************************************
  	 * Return the super category for the category in question
  	 */
    	public Category getSuperCat(String mnem) throws SQLException {
    		return taxa.getSuperCat(mnem);
    	}
/***************************************************************************************************************************************
 *  Overlay methods
 ***************************************************************************************************************************************/
	public Collection<Overlay> getOverlays() throws SQLException {
		// Overlays are loaded once on first use and then served from the cache.
		if (overlays==null) overlays = Overlay.loadAll(this);
		return overlays.values();
	}
	/**
	 * Get a overlay based on its ID
	 * @param ovrID
	 * @return	overlay
	 */
	public Overlay getOverlay(int ovrID) throws SQLException {
		if (overlays==null) overlays = Overlay.loadAll(this);
		return overlays.get(ovrID);
	}
	public Overlay getOverlay(String name) throws SQLException {
		if (overlays==null) overlays = Overlay.loadAll(this);
		for (Overlay overlay : overlays.values()) {
			if (overlay.getName().equalsIgnoreCase(name)) return overlay;
		}
		return null;
	}
	/**
	 * Add an overlay record to the hash map
	 */
	public void addOverlay(Overlay overlay) throws SBException, SQLException {
		if (overlays==null) overlays = Overlay.loadAll(this);
		// Overlay IDs must be unique. A clash throws, but only after put has already replaced the
		// old overlay in the map.
		if (overlays.put(overlay.getOvrID(), overlay) != null) {
			throw new SBException("Error putting new overlay: Over;lay ID already exists");
		}
	}
/***************************************************************************************************************************************
 *  Species Type methods
 ***************************************************************************************************************************************/
	public int getSpecType(char form, char growth) throws SQLException {
		return getSpecType(getSpecTypeStringv18(form, growth));
	}
	public int getAddSpecType(char form, char growth, String speciesType) throws SQLException, SBException {
		// Appends the given sub-type to the form/growth string with a "/" separator, unless that
		// string is empty. If the base string is "X" and speciesType is "Y", the lookup string is
		// "X/Y".
		String type = getSpecTypeStringv18(form, growth);
		if (speciesType!=null) {
			if (!type.isEmpty()) type += "/";
			type += speciesType;
		}
		return getAddSpecType(type);
	}
	/**
	 * Get a SpecType object based on its String value
	 * @param specType The string name of the submitted species type
	 * @return (int)specType
	 */
	public int getSpecType(String specType) throws SQLException {
		// Returns 0 for a blank name and -1 when no cached type matches, ignoring case. Callers
		// rely on the sign: getAddSpecType treats a negative value as "not present".
		if (specType == null || specType.length() == 0) return 0;
		if (specTypes==null) loadSpecTypes();
		Iterator<Integer> it = specTypes.keySet().iterator();
		while (it.hasNext()) {
			Integer key = it.next();
			if (specTypes.get(key).equalsIgnoreCase(specType)) return key.intValue();
		}
		return -1;
	}
	/** Update the value of an existing species type
	 * @param ID int
	 * @param specType The new value of the specType
	 */
	public void updateSpecType(int ID, String specType) throws SQLException {
		if (specTypes==null) loadSpecTypes();
		String sql = "UPDATE " + DBTableName("speciestype") + " SET descr=" + SB.DBString(specType) + " WHERE spec_type_id=" + ID;
		try (Statement stmt = getDatabase().createStatement()) {
		    stmt.executeUpdate(modQuery(sql));
		}
		// The cache entry is replaced after the UPDATE succeeds. If the statement throws, the
		// cache keeps the old description.
		specTypes.remove(ID);
		specTypes.put(ID, specType);
	}
	/** Delete an existing species type from the SPECIESTYPE table
	 * @param specType String
	 */
	public void deleteSpecType(String specType) throws SQLException {
		if (specTypes==null) loadSpecTypes();
		// If the name is unknown, ID is -1. The DELETE then matches no row and the cache removal
		// changes nothing.
		int ID = getSpecType(specType);
		String sql = "DELETE FROM " + DBTableName("speciestype") + " WHERE spec_type_id=" + ID;
		Statement stmt = getDatabase().createStatement();
		stmt.executeUpdate(modQuery(sql));
		stmt.close();
		specTypes.remove(ID);
	}
	/** Clear out the species Types from the workspace. */
	public void clearSpecType() {
		specTypes = null;
	}
	/** Returns the usage counts of this existing species type
	 * @param specType String
	 * @return count of taxon occurrences and count from type panels
	 */
	public int[] getSpecTypeUsage(String specType) throws SQLException {
		int iType = getSpecType(specType);
		int [] nOccs = new int[2];
		// A blank name or an unknown one (0 or -1) returns {0, 0} without querying.
		if (iType<=0) return nOccs;
		try (Statement stmt = getDatabase().createStatement()) {
		    String sql = "SELECT count(spec_type_id) AS nocc FROM " + DBTableName("taxonocc") + " WHERE spec_type_id=" + iType;
		    ResultSet rs = stmt.executeQuery(modQuery(sql));
		    if (rs.next()) {
			    nOccs[0] = rs.getInt("nocc");
		    }
		    // Count of uses in type panels
		    sql = "SELECT count(panel_id) as nocc FROM " + DBTableName("CHTSPECTYPE") + " WHERE spec_type_id=" + iType + " GROUP BY panel_id";
		    rs = stmt.executeQuery(modQuery(sql));
		    if (rs.next()) {
			    nOccs[1] = rs.getInt("nocc");
		    }
		}
		return nOccs;
	}
	/**
	 * Iterator through the species types used in the workspace.
	 */
	public Iterator<String> getSpecTypeIterator() throws SQLException {
		if (specTypes==null) loadSpecTypes();
		return specTypes.values().iterator();
	}
	public String getSpecType(int typeID) throws SQLException {
		if (specTypes==null) loadSpecTypes();
		return specTypes.get(typeID);
	}

	public boolean useSampleTops() {
		return useSampleTops;
	}

	public boolean allowMultipleEnvSchemes() {
		return allowMultipleEnvSchemes;
	}

	public boolean allowCountryCase() {
		return allowCountryCase;
	}

	/**
	 * Adds a new speciesType to the workspace if it is not already present
	 * @param specType the String value for the new specType
	 * @return ID of the species type
	 */
	public int getAddSpecType(String specType) throws SQLException {
		int typeID = getSpecType(specType);
		// A negative ID means the type is not cached. A connected workspace takes the next ID from
		// the control table and inserts the row before caching it, so cache and table agree. An
		// empty or null name returns 0 from getSpecType and is never added.
		if (typeID<0 && isConnected()) {
			typeID = nextControl("speciestype", "spec_type_id");
			String sql = "INSERT INTO " + DBTableName("speciestype") + " (spec_type_id, descr) VALUES (" +
				typeID + "," + SB.DBString(specType) + ")";
			try (Statement stmt = connection.createStatement()) {
			    stmt.executeUpdate(modQuery(sql));
			}
			specTypes.put(typeID, specType);
		} else if (typeID<0) {
			// In an unconnected workspace the new ID is one more than the largest cached key. With
			// keys {0, 3, 7} the new type gets 8. The ID exists only in memory and is never
			// written to a table.
			int max = 0;
			Iterator<Integer> it = specTypes.keySet().iterator();
			while (it.hasNext()) {
				int i = it.next();
				if (i>max) max=i;
			}
			typeID = ++max;
			specTypes.put(typeID, specType);
		}
		return typeID;
	}
	/** Adds a species type from the given workspace to this unconnected workspace.
	 * @param db
	 * @param specType
	 */
	public void fillSpecType(SBdb db, int specType) throws SQLException {
		// Copies a species type name from another workspace into this unconnected one. An ID
		// already in the cache is left as it is. Load failures are rethrown unchecked because the
		// method's callers only expect SQLException from the other workspace.
		if (isConnected()) throw new IllegalStateException("Attempt to fill species type in connected workspace");
		if (specTypes==null) {
			try {
				loadSpecTypes();
			} catch (SQLException sql) {
				throw new RuntimeException("Unexpected SQL Exception", sql);
			}
		}
		if (specTypes.get(specType)==null) {
			specTypes.put(specType, db.getSpecType(specType));
		}
	}
	/** load the species types from the SPECIESTYPE table. Includes hard coded 0 -- no sub-type species Type
	 *
	 */
	private void loadSpecTypes() throws SQLException {
		specTypes = new HashMap<Integer, String>();
		if (isConnected()) {
			String sql = "SELECT spec_type_id, descr FROM " + DBTableName("speciestype");
			try (Statement stmt = connection.createStatement()) {
			    ResultSet rs = stmt.executeQuery(modQuery(sql));
			    while (rs.next()) {
				    specTypes.put(rs.getInt("spec_type_id"), rs.getString("descr"));
			    }
			    // Ensures the table itself also holds row 0. A missing row is inserted once on
			    // first load.
			    if (specTypes.get(0)==null) {
				    sql = "INSERT INTO " + DBTableName("speciestype") + " (spec_type_id, descr) VALUES (0," + SB.DBString("<no sub-type>") + ")";
				    stmt.executeUpdate(modQuery(sql));
			    }
			}
		}
		// ID 0 is always present in the cache, connected or not. getSpecType returns 0 for a null
		// or empty name, so the cache must always resolve it.
		specTypes.put(0, "<no sub-type>");
	}
	/** Load the log definitions into the workspace
	 *
	 */
	public Set<LogDef> getLogDefs() throws SQLException {
		if (logDef==null) {
			logDef = new HashMap<>();
		    // An unconnected workspace starts with no log definitions. It is filled only through
		    // fillLogDef.
		    if (isConnected()) LogDef.load(this, logDef);
		}
			return new HashSet<LogDef> (logDef.values());
	}
	/** Return a list of log definition abbreviations */
	public ArrayList<String> getLogDefAbrs() throws SQLException {
        getLogDefs();
        return new ArrayList<String>(logDef.keySet());
    }

	public LogDef getLogDef(String abr) throws SQLException {
		getLogDefs();
		// Log definitions are keyed in upper case, so lookup ignores the case of abr. A null abr
		// looks up the null key.
		return logDef.get(abr != null ? abr.toUpperCase() : null);
	}
	public void fillLogDef(LogDef toFill) throws SQLException {
		if (getLogDef(toFill.getAbr())==null) {
			LogDef newLD = new LogDef(toFill);
			logDef.put(newLD.getAbr(), newLD);
		}
	}
/***************************************************************************************************************************************
 *  Colour methods
 ***************************************************************************************************************************************/
	/** Gets the display colour from the database.
	 * @param abr String
	 * @return Color
	 */
	public Color getCatColour(String abr) throws SQLException {
		// The colour cache starts out empty. Unconnected workspaces only ever return colours that
		// were set through setCatColour.
		if(catColours==null) {
        	catColours = new HashMap<String, Color>();
        }
		Color colour = catColours.get(abr);
		if (colour == null && isConnected()) {
            try (Statement stmt = getDatabase().createStatement()) {
                // The column is compared in upper case while abr is passed as given. A lower-case
                // abr may therefore find no row.
                String sql = "SELECT red, green, blue FROM " + DBTableName("CATCOL") + " WHERE Ucase(abr)=" + SB.DBString(abr);
                ResultSet rs = stmt.executeQuery(modQuery(sql));
                if (rs.next()) {
                    int r = rs.getInt("red");
                    int g = rs.getInt("green");
                    int b = rs.getInt("blue");
                    colour = new Color(r, g, b);
                    // Only colours found in the table are cached. A miss queries the table again
                    // on every call.
                    catColours.put(abr, colour);
                }
            }
		}
		return colour;
	}
	/** Gets the display colour from the database, or the default colour if none is found.
	 * @param abr String
	 * @return Color
	 */
	public Color getCatColour(String abr, Color defaultColor) throws SQLException {
		Color color = getCatColour(abr);
		if (color==null) color = defaultColor;
		return color;
	}
	/**
     * put the colour into the database, the cache and notify anyone who keeps a map of colours in use
     * @param abr String
	 * @param colour Color
	 */
    public void setCatColour(String abr, Color colour) throws SQLException {
    	if (catColours==null) {
        	catColours = new HashMap<String, Color>();
        }
        // This compares by reference, so an equal Color in a different object is still stored and
        // observers are still notified.
        if (catColours.get(abr) == colour) return;
        // Store new colour and update the cache
        Category.storeColour(this, colour, abr);
        catColours.remove(abr);
        catColours.put(abr, colour);
        // Keeps the cached Category's colour in step with the stored one before observers are
        // told. Observers receive the new Color as the argument.
        if (getCategory(abr)!=null) {
        	getCategory(abr).setColour(colour);
        }
        setChanged();
        notifyObservers(colour);
    }
/***************************************************************************************************************************************
 *  Taxon group set and taxon group methods
 ***************************************************************************************************************************************/
	public TxGroupSet getTxGroupSet(int setID) throws SQLException {
		if (sets==null) sets = TxGroupSet.loadAll(this);
		return sets.get(setID);
	}
	public Collection<TxGroupSet> getTxGroupSets() throws SQLException {
		if (sets==null) sets = TxGroupSet.loadAll(this);

		return sets.values();
	}
	public List<TxGroupSet> getTxGroupSetsSorted() throws SQLException {
		if (sets==null) sets = TxGroupSet.loadAll(this);
		LinkedList<TxGroupSet> list = new LinkedList<>(sets.values());
		Collections.sort(list); // Uses comparable - returns list in natural order
		return list;
	}
	/** Method to filter (optionally) on project, to include global sets (projID = 0)
	 * @param projID
	 * @param includeGlobal
	 * @return
	 */
	public List<TxGroupSet> getTxGroupSets(int projID, boolean includeGlobal) throws SQLException {
		List<TxGroupSet> list = new LinkedList<>();
		for (TxGroupSet set : getTxGroupSets()) {
			if (set.getProjID()==projID) {
				list.add(set);
			} else if (set.getProjID()==0 && includeGlobal) {
				list.add(set);
			}
		}
		return list;
	}

	// Get a set based on its name and projID
	public TxGroupSet getTxGroupSet(String name, Integer projID) throws SQLException {
		if (sets==null) sets = TxGroupSet.loadAll(this);
		for (TxGroupSet set : sets.values()) {
			// A null projID matches a set of that name in any project. Otherwise the set must be
			// global or belong to the given project.
			if (set.getName().equalsIgnoreCase(name) && (projID==null || set.getProjID()==0 || set.getProjID()==projID)) {
				return set;
			}
		}
		return null;
	}
	public Collection<TxGroupSet> getTxGroupSets(TxGroup member) throws SQLException {
		List<TxGroupSet> list = new LinkedList<>();
		// Each set's groups are loaded so membership can be tested. This may trigger a table read
		// for every set.
		for (TxGroupSet set : getTxGroupSets()) {	// Loads sets from table
			set.loadGroups();
			if (set.isGroupMember(member.getID())) {
				list.add(set);
			}
		}
		return list;
	}

	/**
	 * Add a new GroupSet based on a collection of groups and a name.
	 * @param name
	 * @param descr
	 * @param projID
	 * @param groups
	 * @param isOrdered
	 * @return
	 */
	public TxGroupSet addTxGroupSet(String name, String descr, int projID, Collection<TxGroup> groups, boolean isOrdered)
			throws SQLException, SBException, SBPermissionException {
		LinkedHashSet<Integer> groupIDs = new LinkedHashSet<>();
		for (TxGroup group : groups) {
			groupIDs.add(group.getID());
		}
		return addTxGroupSet(name, descr, projID, groupIDs, isOrdered);
	}
	/** Add a new GroupSet based on a set of group IDs and a name. */
	public TxGroupSet addTxGroupSet(String name, String descr, int projID, LinkedHashSet<Integer> groupIDs, boolean isOrdered)
			throws SQLException, SBException, SBPermissionException {
		// Set names must be unique within the project, including global sets (projID 0) and
		// ignoring case.
		if (getTxGroupSet(name, projID) != null) {
			throw new SBException("Set: " + name + " already exists in project");
		}
		int setID;
		if (isConnected()) {
			setID = nextControl("GROUPSET", "GRPSET_ID");
		} else {
			// Unconnected workspaces number new sets as one more than the largest cached set ID.
			// This relies on sets having been loaded before this branch runs.
			int maxID = 0;
			for (TxGroupSet s : sets.values()) {
				if (s.getID() > maxID) {
					maxID = s.getID();
				}
			}
			setID = ++maxID;
		}

		TxGroupSet set = new TxGroupSet(this, name, groupIDs, setID, projID, descr, isOrdered);
		// Ensures the set cache is loaded before the new set is added, so a later lazy load does
		// not overwrite it.
		getTxGroupSets();
		sets.put(setID, set);
		setChanged();
		return set;
	}
	// Delete a set, remove it from the cache and record the deletion in the audit trail
	public void deleteTxGroupSet(TxGroupSet set) throws SQLException, SBPermissionException {
		// The description is built before the deletion so it can still read the set's name, ID and
		// group count.
		String action = "DELETE " + set.getName() + " [" + set.getID() + "] (size: " + set.getGroups().size() + ")";
		set.delete();
		sets.remove(set.getID());
		updateAuditTrail("TXGROUPSET", action);
	}

	public TxGroup getTxGroup(int groupID) throws SQLException {
		if (txGroups == null) {
			txGroups = new HashMap<>();
			if (isConnected()) TxGroup.load(this, txGroups);
		}
		return txGroups.get(groupID);
	}
	public TxGroup getTxGroup(String name) throws SQLException {
		return getTxGroup(name, null);
	}
	public TxGroup getTxGroup(String name, Integer projID) throws SQLException {
		if (txGroups == null) {
			txGroups = new HashMap<>();
			if (isConnected()) TxGroup.load(this, txGroups);
		}
		for (TxGroup group : txGroups.values()) {
			if (group.getName().equalsIgnoreCase(name) && (projID==null || group.getProjID() == 0 ||
					group.getProjID() == projID)) {
				return group;
			}
		}
		return null;
	}
	public String isTxGroupNameAllowed(String name, int projID) throws SQLException {
		if (txGroups == null) {
			txGroups = new HashMap<>();
			if (isConnected()) TxGroup.load(this, txGroups);
        }
		for (TxGroup group : txGroups.values()) {
			// projID 0 treats a same-named group in any project as a clash. A non-null result is
			// the message to show, and null means the name is allowed.
			if (group.getName().equalsIgnoreCase(name) && (projID==0 || group.getProjID() == 0 ||
					group.getProjID() == projID)) {
				if (group.getProjID() > 0) {
					return "A group of this name exists in project " + getProject(group.getProjID()).getName();
				} else {
					return "A global group of this name already exists";
				}
			}
		}
		return null;
	}
	/** Return all of the species (taxa) in the group including genera in the group and taxa of those genera.
	 *
	 * @param group
	 * @return
	 */
	public Collection<Taxon> getTxGroupTaxa(TxGroup group) throws SQLException {
		return getTxGroupTaxa(group, true);
	}
	/** Return all of the species (taxa) in the group, optionally including taxa of genera in the group.
	 *
	 * @param group
	 * @return species (taxa) in the specified group; if includeGenera is false, taxa whose genus is in the group are left out
	 */
	public Collection<Taxon> getTxGroupTaxa(TxGroup group, boolean includeGenera) throws SQLException {
		group.load();
		boolean reloaded = false;
		TreeSet<Taxon> set = new TreeSet<>();
// Collects the group's taxa, reloading the group from its table once if any species ID has no
// taxon in the workspace. The set is cleared before retrying so no taxa from the stale ID list
// survive. A second miss after the forced reload throws IllegalStateException, so the loop runs at
// most twice.
reload:	for(;;) {
			for (Integer i : group.getSpecIDs()) {
				Taxon t = getTaxon(i);
				if (t==null) {
					if (!reloaded) {
						group.load(true); // forces reload from table
						set.clear();
						reloaded = true;
						continue reload;
					} else {
						throw new IllegalStateException("Attempt to load null taxon from specID: " + i +
								" in getTxGroupTaxa");
					}
				}
                set.add(t);
            }
			break;
		}
		// When genera are excluded, taxa whose genus ID is listed in the group are removed here.
		// Species IDs that were added to the group directly are dropped as well if their genus is
		// also a group member.
		if (!includeGenera) {
			Set<Integer> genIDs = group.getGenIDs();
			for (Iterator<Taxon> it = set.iterator(); it.hasNext(); ) {
				Taxon taxon = it.next();
				if (genIDs.contains(taxon.getGenID())) it.remove();
			}
		}
		return set;
	}
	public Collection<Genus> getTxGroupGenera(TxGroup group) throws SQLException {
		group.load();
        TreeSet<Genus> set = new TreeSet<Genus>();
		for (Integer i : group.getGenIDs()) {
			set.add(taxa.getGenus(i));
        }
		return set;
	}

	Genus getGenus(int genID) throws SQLException {
		return taxa.getGenus(genID);
	}
}
