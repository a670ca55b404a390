package model3;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * Manages the lith schemes, lithologies and lithologies lists. The class reads all the
 * information from the database into memory when it is constructed.
 */
public class Lithdesc {
    
    SBdb SB;
    
    /**
     * Each lith scheme is simply a list of selected lithologies from the set of lithologies
     */
    List<LithScheme> schemes = new ArrayList<>();
    
    /**
     * Currently selected lithology scheme
     */
    LithScheme currentScheme = null;
    
    /**
     * Container for lithologies. We never delete these so storing them
     * in a Vector at least seems safe. Lithologies may be referenced by lith IDs.
     */
     Vector<Lithology> lithologies = new Vector<>();
    
    // Lists of qualifying lithologies by category.
    private List<Lithology> stringers = new ArrayList<>();
    private List<Lithology> qualifiers = new ArrayList<>();
    private List<Lithology> accessories = new ArrayList<>();
    
    int trnLoaded = 0;
    
    /**
     * Set up a new list of lithologies
     * @param SB the SBdb that we're going to set up for
     * @param extendedSet currently unused
     * @throws java.sql.SQLException on database error
     */
    public Lithdesc(SBdb SB, boolean extendedSet) throws SQLException {
        this.SB = SB;

        String sql = "SELECT lith_id,descr,abr,cmp,grain_size,sort_order";
        sql = sql + " FROM " + SB.DBTableName("LITHDESC") +
                             " ORDER BY sort_order,lith_id";
        
        try (Statement stmt = SB.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(SB.modQuery(sql));
            
            while (rs.next()) {
                int lithID = rs.getInt("lith_id");
                String descr = rs.getString("descr");
                String abr = rs.getString("abr");
                // Only the first character of the cmp column is kept, so it must hold at least one
                // character; an empty value throws StringIndexOutOfBoundsException and a null one
                // throws NullPointerException.
                char cmp = rs.getString("cmp").charAt(0);
                float grainSize = rs.getFloat("grain_size");
                int sortOrder = rs.getInt("sort_order");

                // Add new lithology instance (note that the lith pattern is also loaded)
                Lithology lithology = new Lithology(SB, lithID, descr, abr, cmp, grainSize, sortOrder);
                lithologies.add(lithology);

                // Categorise qualifiers
                switch( lithology.getCmp() ) {
                    case 'S': // Stringer
                        stringers.add( lithology );
                        break;
                    case 'Y': // Unspecified qualifier
                    case 'Q': // Qualifier
                        qualifiers.add( lithology );
                        break;
                    case 'A': // Accessory
                        accessories.add( lithology );
                        break;
                    default: // Lithology
                }
            }

            // Read the lithology schemes
            sql = "SELECT lthsch_id, descr FROM " + SB.DBTableName("SBLTHSCH");
            // Reusing the statement closes the previous ResultSet, so all the lithologies must be
            // read before the schemes query runs.
            rs = stmt.executeQuery(SB.modQuery(sql));
            while (rs.next()) {
                LithScheme scheme = new LithScheme();
                scheme.ID    =  rs.getInt("lthsch_id");
                scheme.descr = rs.getString("descr");
                schemes.add(scheme);
                // If several schemes are described as "All" in any letter case, the last one read
                // becomes current. If none is, currentScheme stays null.
                if (scheme.descr.equalsIgnoreCase("All")) currentScheme = scheme;
            }

            // Populate the schemes with the corresponding lithologies
            sql = "SELECT lthsch_id, lith_id FROM " + SB.DBTableName("SBLTHMBR");
            rs = stmt.executeQuery(SB.modQuery(sql));
            while (rs.next()) {
                int schemeID = rs.getInt("lthsch_id");
                int lithID = rs.getInt("lith_id");

                // Linear search through the schemes for the one matching this scheme ID
                Iterator it = schemes.iterator();
                LithScheme scheme = null; // only declared here so that it is visible later
                while (it.hasNext()) {
                    scheme = (LithScheme) it.next();
                    if (scheme.ID == schemeID) break;
                }

                // Now associate this lithology with the lith scheme
                if (scheme != null) {
                    // Every lithology with this ID is added. A member row whose lith_id matches
                    // nothing adds nothing, and duplicate member rows add the same lithology
                    // twice.
                    Enumeration en = lithologies.elements();
                    while (en.hasMoreElements()) {
                        Lithology lith = (Lithology) en.nextElement();
                        if (lith.getLithID() == lithID) {
                            scheme.lithologies.add(lith);
                        }
                    }  
                }
            }
        }
    }
    
    /**
     * Get all accessory lithologies
     * @return the accessoryLiths
     */
    public List<Lithology> getAccessories() {
        // The internal list is returned, so changes made by the caller change this object's
        // categories.
        return accessories;
    }

    /**
     * Get all stringer lithologies
     * @return stringers
     */
    public List<Lithology> getStringers() {
        return stringers;
    }

    /**
     * Get all general qualifying lithologies.
     * @return the list of qualifiers
     */
    public List<Lithology> getQualifiers() {
        return qualifiers;
    }

    static final String ACCESSORY_PREFIX = "Accessory : ";
    static final String STRINGER_PREFIX  = "Stringer : ";
    static final String QUALIFIER_PREFIX = "Qualifier : ";
    /**
     * Produce the qualified lithdesc. This is the string used in the CATSDOC schema
     * to combine lithdesc and qualifiers into a single string.
     * @param lithology The lithology in question
     * @return The lithdesc as a text string.
     */
     public String getQualifiedLithdesc(Lithology lithology) {
        // A null lithology gives an empty string rather than an exception.
        if (lithology == null) return "";
        // The checks run in the order accessory, qualifier, stringer, and membership uses
        // Lithology.equals. For example, a stringer called "Shell" gives "Stringer : Shell", and a
        // base lithology gives its description with no prefix.
        if (accessories.contains(lithology)) return ACCESSORY_PREFIX + lithology.getDescr();
        if (qualifiers.contains(lithology)) return QUALIFIER_PREFIX + lithology.getDescr();
        if (stringers.contains(lithology)) return STRINGER_PREFIX + lithology.getDescr();
        return lithology.getDescr();
    }

    /**
     * Get the lithology instance that matches this description.
     * 
     * The rules for identifying the lithology are:
     *  1. A category prefix (if present) restricts the search to that category
     *  2. Otherwise, or if no match is found, base lithologies are matched on the description.
     * 
     * @param descr
     * @return Lithology matching 
     */
    public Lithology getLithologyFromDescription(String descr) {
        // A null descr throws NullPointerException. Prefix matching is case-sensitive, but the
        // description after the prefix is compared ignoring case.
        if (descr.startsWith(ACCESSORY_PREFIX)) {
            descr = descr.substring(ACCESSORY_PREFIX.length());
            for (Lithology acc : accessories) {
                if (acc.getDescr().equalsIgnoreCase(descr))
                    return acc;
            }
        } else if (descr.startsWith(STRINGER_PREFIX)) {
            descr = descr.substring(STRINGER_PREFIX.length());
            for (Lithology acc : stringers) {
                if (acc.getDescr().equalsIgnoreCase(descr))
                    return acc;
            }            
        }
        // This is a separate if, not part of the chain above. After an accessory or stringer
        // prefix has been stripped, the remaining text is checked again for a qualifier prefix.
        if (descr.startsWith(QUALIFIER_PREFIX)) {
            descr = descr.substring(QUALIFIER_PREFIX.length());
            for (Lithology acc : qualifiers) {
                if (acc.getDescr().equalsIgnoreCase(descr))
                    return acc;
            }            
        }
        
        // This fallback runs on the stripped text as well, so "Accessory : Sand" with no accessory
        // called Sand can still return the base lithology "Sand".
        for (int i=0; i<lithologies.size(); i++) {
            Lithology lith = (Lithology)lithologies.elementAt(i);
            // Only IDs from 1000 up to 1999 count as base lithologies here. getBase and getList
            // treat every ID below 2000 as base.
            if ( (lith.getLithID() >= 1000) && (lith.getLithID() < 2000) ) { // Base lithology
                if (lith.getDescr().compareToIgnoreCase(descr) == 0) { // Compare descriptions, ignoring case
                    return lith;
                }
            }
        }
        return null;
    }

    /**
     * Return a matching lithology for a given ID (or null if no match)
     * 
     * @param lithCode Lithology ID
     * @return Lithology instance (or null for no match found)
     */
    public Lithology getLithology(int lithCode) {
        // Vector iteration is fail-fast, so the list must not change during this loop. If IDs
        // repeat, the first one in sort order is returned.
        for (Lithology lith : lithologies) {
            if (lith.getLithID() == lithCode) {
                return lith;
            }
        }
        return null;
    }

    /**
     * Get the app wide background lithologies. This is a deep copy of the complete set of 
     * background lithologies.
     * @return Set of background lithologies
     */
    public List<Lithology> getBase() {
        List<Lithology> list = new LinkedList<>();
        for (Lithology lithology : lithologies) {
            // The copies come from the copy constructor. That constructor needs the pattern arrays
            // to be set, so a lithology built only from an ID would throw here.
            if (lithology.getLithID() < 2000) {
                list.add(new Lithology(lithology));
            }
        }
        return list;
    }
    
    /**
     * Specify the different sorts of the various lithology types that require
     * specialized processing.
     */
    public enum LithType {
        /**
         * Base lithologies
         */
        MAIN("Main", false),
        /**
         * Qualifiers (general)
         */
        QUALIFIER("Qualifiers",true),
        /**
         * Accessories lithologies
         */
        ACCESSORY("Accessories",true),
        /**
         * Stringer lithologies
         */
        STRINGER("Stringers",true);
        private final boolean isQualifier;
        private final String noun;

        LithType(String noun, boolean isQualifier) {
            this.noun = noun;
            this.isQualifier = isQualifier;
        }

        public String getNoun() {
            return noun;
        }

        public boolean isQualifier() {
            return isQualifier;
        }
    }; 
    
    /**
     * Get the correct lith type for the qualifying character in use.
     * @param qType The original C-field qualifier character.
     * @return The corresponding Lithdesc.LithType
     */
    public static LithType getLithType(char qType) {
        switch( qType ) {
            case 'A': return LithType.ACCESSORY;
            case 'Q': return LithType.QUALIFIER;
            case 'S': return LithType.STRINGER;
            default:
                // The assert only has effect when assertions are enabled. Otherwise an unknown
                // character, including 'Y', falls back to MAIN.
                assert(false);
                return LithType.MAIN;
        }
    }
    
    /**
     * Get list of the specified lithologies. Always returns a list
     * so extract information as needed.
     * @param type The different lithology types to be returned
     * @return List of lithologies
     */
    public List<Lithology> getList(LithType type) {
        // MAIN returns copies, but the other types return the shared Lithology instances in a new
        // list. Changing an element of a qualifier list changes the loaded data.
        List<Lithology> list = new LinkedList<>();
        switch (type) {
            case MAIN:
                for (Lithology lithology : lithologies) {
                    if (lithology.getLithID() < 2000) {
                        list.add(new Lithology(lithology));
                    }
                }
                break;
            case QUALIFIER:
                list.addAll(qualifiers);
                break;
            case ACCESSORY:
                list.addAll(accessories);
                break;
            case STRINGER:
                list.addAll(stringers);
                break;
            default:
                assert(false);
        }
        return list;
    }
    
    /**
     * Writes the grain size held in memory for every loaded lithology, one statement per row.
     */
    public void storeGrainSize() throws SQLException {
        String sql = "UPDATE "+SB.DBTableName("lithdesc") + " SET grain_size=? WHERE lith_id=?";
        PreparedStatement pStmt = SB.getDatabase().prepareStatement(SB.modQuery(sql));
        Iterator it = lithologies.iterator();
        while (it.hasNext()) {
            Lithology lithology = (Lithology)it.next();
            System.out.println("Saving lithology: "+lithology);
            pStmt.setFloat(1, lithology.getGrainSize());
            pStmt.setInt(2, lithology.getLithID());
            pStmt.execute();
        }
        // The statement is only closed after a full pass, so an SQLException part-way through
        // leaves it open.
        pStmt.close();
    }
} // End of class Lithdesc
