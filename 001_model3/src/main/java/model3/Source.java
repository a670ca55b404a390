package model3;

import com.valdetix.model3.taxon.TaxonQual;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import util.SB;
import util.SBException;

/**
 * A source of taxa, stored with the 
 * SOURCE, TXLOAD & EVLOAD tables
 */
public class Source{
    private final String ID;
    private String name;

    /**
     * Create a new Source and load it to the database
     * @param db
     * @param abr
     * @param name
     * @throws SQLException 
     */
    public Source(SBdb db, String abr, String name) throws SQLException{
        try (Statement stmt = db.getDatabase().createStatement()) {
            String sql = "INSERT INTO " + db.DBTableName("source") + 
                    " ( source_id, txt ) VALUES (" + SB.DBString(abr) + "," + SB.DBString(name) + ")";
            stmt.executeUpdate(db.modQuery(sql));
        }
        // The abbreviation passed in becomes the source_id, so it must be unique in SOURCE or the
        // INSERT fails and no object is built.
        this.ID = abr;
        this.name = name;
    }

    /**
     * Create a Source for an object already present in the database.
     * No DB operations.
     * @param ID ID of the Source
     * @param name Name of the Source
     */
    private Source(String ID, String name){
        this.ID = ID;
        this.name = name;
    }

    /**
     * Delete this Source from the database.
     * The Source will no longer be usable
     * @param db connection
     * @throws SQLException 
     */
    public void delete(SBdb db) throws SQLException{
        // Rows are removed from the dependent load tables before the SOURCE row itself, so SOURCE
        // is deleted last.
        final String[] tables = {"TXLOAD", "ENVTRN", "EVLOAD", "SOURCE"};
        try(Statement stmt = db.getDatabase().createStatement()){
            for(String table: tables){
                stmt.executeUpdate(db.modQuery("DELETE FROM " + db.DBTableName(table) +
                " WHERE source_id =" + SB.DBString(ID)));
            }
        }
    }

    /**
     * Delete one of the entries associated with this source
     *
     * @param db Database connection
     * @param txt String corresponding to the entry to be deleted
     *
     * @throws SQLException
     */
    public void deleteMatch(SBdb db, String txt) throws SQLException{
        try (Statement stmt = db.getDatabase().createStatement()) {
            String sql = "DELETE FROM " + db.DBTableName("txload") + " WHERE txt=" +
                SB.DBString(txt) + " AND source_id=" + SB.DBString(ID);
            stmt.executeUpdate(db.modQuery(sql));
        }
    }

    /**
     * 
     * @return String ID of this Source
     */
    public String getID(){
        return ID;
    }

    /**
     * Get the number of Environments loaded from this Source
     * @param db Database connection
     * @return Number of loaded environments
     * @throws SQLException 
     */
    public int getNEnvs(SBdb db) throws SQLException{
        try (Statement stmt = db.getDatabase().createStatement()) {
            int n = 0;
            String sql = "SELECT count(source_id) AS nEnv FROM " + db.DBTableName("envtrn") + " WHERE source_id=" + SB.DBString(ID);
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            // A count query always returns one row; the default 0 covers the case where it does
            // not.
            if (rs.next()) {
                n = rs.getInt("nEnv");
            }
            return n;
        }
    }

    /**
     * Find a taxon matching the donor string in txLoad.
     * Set the link and occurrence type in the taxon if a match is found in this 
     * Source. Try both the donor string and the version without author.
     * Leave the link and occurrence type blank if a match isn't found.
     *
     * @param db Database connection
     * @param stmt Statement to use in the query. If null, a new Statement is 
     * generated
     * @param taxon Taxon to be matched. Can be partially determined, just for
     * finding the link.
     *
     * @throws SBException
     * @throws SQLException
     */
    public void getTaxon(SBdb db, Statement stmt, Taxon taxon) throws SQLException, SBException {
        boolean deleteStatement = false;

        // A null stmt makes this method create and own its own Statement for the duration of the
        // call.
        if(stmt == null){
            stmt = db.getDatabase().createStatement();
            deleteStatement = true;
        }

        try{
            String[] donorString = new String[2];

            //Compare in upper case, but keep the mu character as it is
            donorString[0] = taxon.donorString.toUpperCase().replace(Character.toUpperCase('µ'), 'µ');

            //Also try the donor string without the author
            if(taxon.noAuthorDonorString != null){
                donorString[1] = taxon.noAuthorDonorString.toUpperCase().replace(Character.toUpperCase('µ'), 'µ');
            }

            // Tries the full donor string first, then the form without author; the first hit wins
            // and returns, so a match on the full string is never overridden.
            for(int i=0; i<donorString.length; ++i){
                // Slot 1 stays null when there is no author-free form, and an empty string is
                // skipped so it can never match an empty txt row.
                if(donorString[i] == null || donorString[i].isEmpty()){
                    continue;
                }

                String sql = "SELECT spec_id,occ_type FROM " + db.DBTableName("TXLOAD") +
                        " WHERE source_id="+ SB.DBString(ID) +" AND ucase(txt)=" + SB.DBString(donorString[i]);
                try (ResultSet rs = stmt.executeQuery(db.modQuery(sql))) {
                    if(rs.next()){
                        taxon.setLink(db.getTaxon(rs.getInt("spec_id")));
                        taxon.setDonorOccType(rs.getString("occ_type"));
                        return;
                    }
                }
            }
        }
        finally{
            // Only a Statement created here is closed; a caller-supplied Statement stays open for
            // reuse.
            if(deleteStatement){
                stmt.close();
            }
        }
    }

    /**
     * Load the donor string from the event loader table. Match names
     * with the names of the given events.
     * @param db Database connection
     * @param wsEvents Set of workSpace events to be matched
     * @throws SQLException 
     */
    public void matchEvents(SBdb db, Collection<SBEvent> wsEvents) throws SQLException{
        String sql = "SELECT ev_id FROM " + db.DBTableName("EVLOAD") +
                " WHERE source_id=" + SB.DBString(ID) + " AND ucase(txt)=?";
        try(PreparedStatement pStmt = db.getDatabase().prepareStatement(db.modQuery(sql))){
            for(SBEvent event: wsEvents){
                // Events that already have a link are left untouched; only unlinked events are
                // looked up.
                if (event.getLink() != null) {
                    continue;
                }
                //Does necessary correction for ucase('µ') != 'µ'
                pStmt.setString(1, event.getName().toUpperCase().replace(Character.toUpperCase('µ'), 'µ'));
                ResultSet rs = pStmt.executeQuery();
                // Only the first matching row is used when several EVLOAD entries share the same
                // text.
                if(rs.next()){
                    event.setLink(db.getSBEvent(rs.getInt("ev_id")));
                }
            }
        }
    }

    /**
     * Get the number of donor strings loaded from this Source
     * @param db SBdb instance to query
     * @return Number of matches established from this Source
     * @throws SQLException 
     */
    public int getnTxload(SBdb db) throws SQLException{
        try (Statement stmt = db.getDatabase().createStatement()) {
            String sql = "SELECT count(source_id) AS n FROM " + db.DBTableName("txload") +
                    " WHERE source_id=" + SB.DBString(ID);
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            if(!rs.next()){
                return 0;
            }
            return rs.getInt("n");
        }
    }
    
    /**
     * 
     * @return String name of this Source
     */
    public String getName(){
        return name;
    }

    /**
     * Set the name of this Source, using a Database Connection
     * @param db SBdb instance to use for the operation
     * @param name New name for this Source
     * @throws SQLException 
     */
    public void setName(SBdb db, String name) throws SQLException{
        try (Statement stmt = db.getDatabase().createStatement()) {
            String sql = "UPDATE " + db.DBTableName("SOURCE") + " SET txt=" +
                    SB.DBString(name) + " WHERE source_id=" + SB.DBString(ID);
            // Unlike the other queries here, this SQL is not passed through modQuery.
            stmt.executeUpdate(sql);
            // The in-memory name changes only after the UPDATE returned without throwing.
            this.name = name;
        }
    }
    
    /**
     * Returns a list of all Sources currently available in the database
     * @param db SBdb instance to query
     * @return List of all Sources
     * @throws SQLException 
     */
    public static List<Source> getSources(SBdb db) throws SQLException{
        LinkedList<Source> list = new LinkedList<>();
        String sql = "SELECT source_id, txt FROM " + db.DBTableName("SOURCE") +
                " ORDER BY source_id";
        try(Statement stmt = db.getDatabase().createStatement()){
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            while(rs.next()){
                list.add(new Source(rs.getString("source_id"), rs.getString("txt")));
            }
        }
            
        return list;
    }
    
    /**
     * Load into the two passed-in List objects pairs of Taxon objects and the 
     * corresponding donor string for which they were matched. 
     * @param db
     * @param taxa List object to be filled with Taxon instances
     * @param donor List object to be filled with the donor string for which each
     * Taxon instance was established.
     * @throws SQLException
     * @throws SBException 
     */
    public void loadMatches(
        SBdb db, 
        List<Taxon> taxa, 
        List<String> donor
    ) throws SQLException, SBException{
        String sql = "SELECT spec_id,txt FROM " + db.DBTableName("TXLOAD") +
                " WHERE source_id=" + SB.DBString(ID) + " ORDER BY txt";
        Statement stmt = db.getDatabase().createStatement();
        ResultSet rs = stmt.executeQuery(db.modQuery(sql));
        while(rs.next()){
            // Rows arrive ordered by txt, so taxa and donor stay index-aligned and sorted by donor
            // text.
            taxa.add(db.getTaxon(rs.getInt("spec_id")));
            donor.add(rs.getString("txt"));
        }

        stmt.close();
        
        // Both lists receive one element per row, so a size mismatch here only shows if the caller
        // passed lists that were already unequal in length.
        if(taxa.size() != donor.size()){
            throw new SBException("Missing taxon in source match list");
        }

        stmt.close();
    }
    
    /**
     * Add a new correlation to the database. If a non-null donorString exists, 
     * then this correlation will replace the existing one. Otherwise a new 
     * correlation is created. Occurrence Type can be null
     * @param db Database connection object
     * @param wsTaxon Workspace taxon object to be correlated to the source entry
     * @param donorOccType Occurrence Type of taxon in this source (Possibly null)
     * @throws SQLException 
     */
    public void storeMatch(
        final ConnectionProvider db, 
        final Taxon wsTaxon, 
        final String donorOccType
    ) throws SQLException{
        storeTaxonMatch(ID, wsTaxon, wsTaxon.getDonorString(), donorOccType, db);
    }
        
    
    /**
     * Add a new correlation to the database. If a non-null donorString exists, 
     * then it will replace the existing one. Otherwise a new 
     * correlation is created. Occurrence Type can be null
     * @param sourceID Source ID of the taxon to be loaded into the database
     * @param wsTaxon Workspace taxon object to be correlated to the source entry
     * @param donorString Name of taxon in this source
     * @param donorOccType Occurrence Type of taxon in this source (Possibly null)
     * @param db Database connection object
     * @throws SQLException 
     */
    private static void storeTaxonMatch(
        String sourceID, 
        final Taxon wsTaxon, 
        final String donorString, 
        final String donorOccType,
        final ConnectionProvider db
    ) throws SQLException{
        try (Statement stmt = db.getDatabase().createStatement()) {
            String sql = "DELETE FROM " + db.DBTableName("TXLOAD") + " WHERE source_id=" + 
                    SB.DBString(sourceID) + " AND ucase(txt)=" +
                    SB.DBString(donorString.toUpperCase().replace(Character.toUpperCase('µ'), 'µ'));
            // First removes any entry whose text matches ignoring case; only when none matched
            // does it fall back to an exact-text delete.
            int nRows = stmt.executeUpdate(db.modQuery(sql));
            if(nRows == 0){
                sql = "DELETE FROM " + db.DBTableName("TXLOAD") + " WHERE source_id=" + SB.DBString(sourceID) + " AND txt=" + SB.DBString(donorString);
                stmt.executeUpdate(db.modQuery(sql));
            }
            // With no link, the old entry is removed and nothing is inserted, so storing an
            // unlinked taxon clears its match.
            if (wsTaxon.getLink() != null) {
                Taxon link = wsTaxon.getLink();
                // A row is written only when the donor string cannot be reproduced from the linked
                // taxon alone: its text differs from the plain taxon name, the category differs,
                // it holds a qualifier, or subgenus or subspecies is involved.
                if (!donorString.equals(link.getTaxonCopy().toString(false, false, false, true)) ||
                    !link.getCatMnem().equals(wsTaxon.getCatMnem()) ||
                    TaxonQual.containsQualifier(donorString) || 
                    // check for subgenus stuff
                    !link.getSubGenus().isBlank() || 
                    (wsTaxon.getSubGenus() != null && !wsTaxon.getSubGenus().isBlank() && link.getSubGenus().isBlank()) ||
                    // check for subspecies stuff
                    (link.getSubSpecies() != null && !link.getSubSpecies().isBlank())) {
                    sql = "INSERT INTO " + db.DBTableName("TXLOAD") + " (source_id,spec_id,txt,occ_type) VALUES("
                            + SB.DBString(sourceID) + "," + link.getSpecID() + "," + SB.DBString(donorString) + ","
                            + SB.DBString(donorOccType) + ")";
                    stmt.executeUpdate(db.modQuery(sql));
                }
            }
        }
    }
    
    /**
     * Store event match in the EVLOAD table
     * @param db Database connection
     * @param event Event to be stored with this Source in the database
     * @throws SQLException 
     */
    public void storeMatch(SBdb db, SBEvent event) throws SQLException{
        event.storeMatch(db, ID);
    }
    
    /**
     * 
     * @return ID of this Source
     */
    @Override
    public String toString(){
        return ID;
    }
}
