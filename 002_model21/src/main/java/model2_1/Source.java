/*
 * Models one named source of name mappings held in the database under a source_id key, with its
 * name in SOURCE and its mapped rows in TXLOAD (text to spec_id), EVLOAD (text to ev_id) and
 * ENVTRN. The public constructor inserts a new SOURCE row, while getSources rebuilds existing ones
 * through the private constructor. getTaxon and matchEvents look up upper-cased names among this
 * source's rows and set links on the given taxa and events. storeMatch hands this source's ID to
 * the taxon or event, and delete clears its rows from all four tables.
 */
package model2_1;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import util.SB;
import util.SBException;

public class Source {
    /**
     * The source_id key, taken from abr in the public constructor; it never changes and every
     * query here filters on it.
     */
    private final String ID;
    private String name;
	
    /**
     * The row is inserted first and the fields are set only after executeUpdate returns, so a
     * failed insert throws before an object exists.
     */
    public Source(SBdb db, String abr, String name) throws SQLException {
        try (Statement stmt = db.getDatabase().createStatement()) {
            String sql = "INSERT INTO " + db.DBTableName("source") +
                    " ( source_id, txt ) VALUES (" +
                    SB.DBString(abr) + "," +
                    SB.DBString(name) + ")";
            stmt.executeUpdate(db.modQuery(sql));
        }
        ID = abr;
        this.name = name;
    }
    
    /**
     * Used by getSources to wrap rows already stored, without writing to the database.
     */
    private Source(String ID, String name) {
        this.ID = ID;
        this.name = name;
    }
    
    public void delete(SBdb db) throws SQLException {
        // Dependent tables come before SOURCE, all on one Statement; an exception on one table
        // ends the loop, so later tables are not touched.
        String[] tables = {"TXLOAD", "ENVTRN", "EVLOAD", "SOURCE"};
        try (Statement stmt = db.getDatabase().createStatement()) {
            for (String table: tables) {
                stmt.executeUpdate(db.modQuery("DELETE FROM " + db.DBTableName(table) + " WHERE source_id =" + SB.DBString(ID)));	
            }
        }
    }
    
    /**
     * Matches txt exactly as given, without the upper-casing that getTaxon applies.
     */
    public void deleteMatch(SBdb db, String txt) throws SQLException {
        try (Statement stmt = db.getDatabase().createStatement()) {
            String sql = "DELETE FROM " + db.DBTableName("txload") +							 
                    " WHERE txt=" + SB.DBString(txt) + " AND source_id=" + SB.DBString(ID);
            stmt.executeUpdate(db.modQuery(sql));	
        }
    }

    public String getID() {
        return ID;
    }

    /**
     * Counts this source's ENVTRN rows; the count stays 0 if the query returns no row.
     */
    public int getNEnvs(SBdb db) throws SQLException {
        int n = 0;
        try (Statement stmt = db.getDatabase().createStatement()) {
            String sql = "SELECT count(source_id) AS nEnv " +
                        "FROM " + db.DBTableName("envtrn") + " WHERE source_id=" +
                        SB.DBString(ID);
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            if (rs.next())
                n = rs.getInt("nEnv");					
        }
        return n;
    }
    
    /**
     * When stmt is null, a private Statement is created and closed in the finally block; a
     * statement passed in by the caller is left open.
     */
    public void getTaxon(SBdb db, Statement stmt, Taxon taxon) throws SQLException, SBException {

        boolean deleteStatement = false;
        if (stmt == null) {
            stmt = db.getDatabase().createStatement();
            deleteStatement = true;
        }

        try {
            // Index 0 holds the full donor string and index 1 the variant without author. The loop
            // tries them in that order and breaks on the first hit, so a match on the full string
            // wins over the variant.
            String[] donorString = new String[2];
            
            //Capitalize and normalize mu
            donorString[0] = taxon.donorString.toUpperCase().replace(Character.toUpperCase('µ'), 'µ');
            if (taxon.noAuthorDonorString != null)
                donorString[1] = taxon.noAuthorDonorString.toUpperCase().replace(Character.toUpperCase('µ'), 'µ');
            
            for (int i = 0; i < donorString.length; i++) {
                // Index 1 stays null when noAuthorDonorString is null, and null or empty keys are
                // skipped.
                if (donorString[i] != null && !donorString[i].isEmpty()) {
                    String sql = "SELECT spec_id,occ_type FROM " + db.DBTableName("TXLOAD") +							 
                            " WHERE source_id=" + SB.DBString(ID) + " AND ucase(txt)=" + SB.DBString(donorString[i]);
                    try (ResultSet rs = stmt.executeQuery(db.modQuery(sql))) {
                        // Only the first row is used. If neither key matches, the taxon's link and
                        // occ type are left as they were.
                        if (rs.next()) {
                            taxon.setLink(db.getTaxon(rs.getInt("spec_id")));
                            taxon.setDonorOccType(rs.getString("occ_type"));
                            break;
                        }
                    }  
                }
            }
        }
        finally {
            if (deleteStatement) {
                stmt.close();
            }
        }
    }
    
    //Sets event link
    public void matchEvents(SBdb db, Collection<SBEvent> wsEvents) throws SQLException {  
        // One prepared statement is reused with each event's name bound in turn. Events that
        // already have a link are skipped, and events with no match keep a null link.
        String sql = "SELECT ev_id FROM " + db.DBTableName("EVLOAD") +							 
                " WHERE source_id=" + SB.DBString(ID) + " AND ucase(txt)=?";
        try (PreparedStatement pStmt = db.getDatabase().prepareStatement(db.modQuery(sql))) {
            for (SBEvent event: wsEvents) {
                if (event.getLink() != null) {
                    continue;
                }
                // The same µ normalization as in getTaxon, so event names and taxon names are
                // compared the same way.
                pStmt.setString(1, event.getName().toUpperCase().replace(Character.toUpperCase('µ'), 'µ'));
                ResultSet rs = pStmt.executeQuery();
                if (rs.next()) {
                    event.setLink(db.getSBEvent(rs.getInt("ev_id")));
                }
            }
        }    
    }
    
    /**
     * Returns 0 when the count query yields no row.
     */
    public int getnTxload(SBdb db) throws SQLException {
        try (Statement stmt = db.getDatabase().createStatement()) {
            String sql = "SELECT count(source_id) AS n FROM " + db.DBTableName("txload") +							 
                " WHERE source_id=" + SB.DBString(ID);
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            if (!rs.next())
                return 0;
            return rs.getInt("n");
        }
    }

    public String getName() {
        return name;
    }
    
    /**
     * The database is updated before the field, so if the update throws, the old name remains.
     */
    public void setName(SBdb db, String name) throws SQLException {
        try (Statement stmt = db.getDatabase().createStatement()) {
            String sql = "UPDATE " + db.DBTableName("SOURCE") + " SET txt=" + SB.DBString(name) +
                " WHERE source_id=" + SB.DBString(ID);
            stmt.executeUpdate(sql);
            this.name = name;
        }
    }
            
    /**
     * Sources come back sorted by source_id, and the list is empty when the table has no rows.
     */
    public static List<Source> getSources(SBdb db) throws SQLException {
        List<Source> list = new LinkedList<>();
        String sql = "SELECT source_id, txt FROM " + db.DBTableName("SOURCE") +
                     " ORDER BY source_id";
        try (Statement stmt = db.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            while(rs.next()) {
                list.add(new Source(rs.getString("source_id"), rs.getString("txt")));
            }
        }
        return list;
    }
    
    /**
     * Appends to the caller's lists in parallel, so taxa and donor at the same index come from one
     * TXLOAD row, in txt order; earlier contents are kept.
     */
    public void loadMatches(SBdb db, List<Taxon> taxa, List<String> donor) throws SQLException, SBException {
        String sql = "SELECT spec_id,txt FROM " + db.DBTableName("TXLOAD") +							 
                " WHERE source_id=" + SB.DBString(ID) +
                " ORDER BY txt";
        Statement stmt = db.getDatabase().createStatement();
        ResultSet rs = stmt.executeQuery(db.modQuery(sql));
        while(rs.next()) {
            taxa.add(db.getTaxon(rs.getInt("spec_id")));
            donor.add(rs.getString("txt"));
        }
        stmt.close();
        // Unequal lengths would break the index pairing, so an SBException is thrown.
        if (taxa.size() != donor.size())
            throw new SBException("Missing taxon in source match list");
        stmt.close();
    }
    
    public void storeMatch(SBdb db, Taxon taxon) throws SQLException {
        // Passes this source's ID together with the taxon's current donor string and occ type.
        taxon.storeMatch(ID, taxon.getDonorString(), taxon.getDonorOccType(), db);
    }
    
    public void storeMatch(SBdb db, SBEvent event) throws SQLException {
        event.storeMatch(db, ID);
    }
    
    @Override
    public String toString() {
        // Shows only the short key, not the name.
        return ID;
    }
}
