/*
 * Reads, writes and deletes one row of age values for a sample, keyed by sample, well and
 * interpretation ids, in the SBSSR table. The loading constructor fills the nullable fields from
 * that row and its audit columns, and hasData then tells whether anything was found. setAge and
 * setAgeBelow each write a single column: they update the row if it exists and insert it
 * otherwise. store rewrites the whole row from the fields by deleting it and inserting it again.
 * Every statement is passed through modQuery before it runs.
 */
package model3;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SampleAge {

    /**
     * A value field stays null when its column is empty or when no row was loaded; the two error
     * fields are Float and the others are Double.
     */
    Double age;
    Double ageBelow;
    Float ageErrorPlus;
    Float ageErrorMinus;
    Double ratio;

    /**
     * Replaced by the row's audit values when a row is loaded; otherwise it supplies the audit
     * columns for updates and new rows.
     */
    Audit audit = new Audit();

    /**
     * Leaves every value null, so hasData is false until a value is set.
     */
    SampleAge() {}

    /**
     * Runs a single query and reads at most the first matching row; with no match the fields keep
     * their null defaults and the fresh Audit.
     */
    SampleAge(SBdb sbdb, int sampID, int wellID, int interpID) throws SQLException {

        String sql = "SELECT age,age_below,ageplus,ageminus,ratio,"+Audit.sqlFieldString()+" FROM "
                     +sbdb.DBTableName("SBSSR")+" WHERE samp_id="+sampID
                     +" AND well_id="+wellID+" AND interp_id="+interpID;
        sql = sbdb.modQuery(sql);
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sql);
            if (rs.next()) {
                // getDouble and getFloat return 0 for SQL NULL, so wasNull is checked after each
                // read to keep an empty column null.
                age = rs.getDouble("age");
                if (rs.wasNull()) age = null;
                ageBelow = rs.getDouble("age_below");
                if (rs.wasNull()) ageBelow = null;
                ageErrorPlus = rs.getFloat("ageplus");
                if (rs.wasNull()) ageErrorPlus = null;
                ageErrorMinus = rs.getFloat("ageminus");
                if (rs.wasNull()) ageErrorMinus = null;
                ratio = rs.getDouble("ratio");
                if (rs.wasNull()) ratio = null;
                audit = new Audit(rs);
            }
        }
    }

    /**
     * True once any field is non-null; a loaded row whose value columns are all empty leaves every
     * field null.
     */
    boolean hasData() {

        if (age != null) return true;
        if (ageErrorPlus != null) return true;
        if (ageErrorMinus != null) return true;
        if (ageBelow != null) return true;
        if (ratio != null) return true;
        return false;
    }

    /**
     * Tries an UPDATE first. When it touches zero rows, no record exists yet, so it inserts one
     * holding only the ids, age and audit columns. The field is set only after both statements
     * succeed, so a thrown SQLException leaves it unchanged.
     */
    void setAge(SBdb sbdb, int sampID, int wellID, int interpID, double age) throws SQLException {

        try (Statement stmt = sbdb.getDatabase().createStatement()) {

            String sql = "UPDATE "+sbdb.DBTableName("sbssr")+" SET age="+age+","+audit.sqlUpdate(sbdb,stmt,false)+" WHERE samp_id="
                         +sampID+" AND interp_id="+interpID+" AND well_id="+wellID;
            int nRow = stmt.executeUpdate(sbdb.modQuery(sql));
            if (nRow == 0) {
                sql = "INSERT INTO "+sbdb.DBTableName("sbssr")+" (well_id,samp_id,age,interp_id,"+Audit.sqlFieldString()
                      +") VALUES ("+wellID+","+sampID+","+age+","+interpID+","+audit.sqlInsert(sbdb,stmt)+")";
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
            this.age = age;

        }

    }

    /**
     * Same update-then-insert pattern as setAge, applied to the age_below column only.
     */
    void setAgeBelow(SBdb sbdb, int sampID, int wellID, int interpID, double ageBelow) throws SQLException {
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql = "UPDATE "+sbdb.DBTableName("sbssr")+" SET age_below="+ageBelow+","+audit.sqlUpdate(sbdb,stmt,false)+" WHERE samp_id="
                         +sampID+" AND interp_id="+interpID+" AND well_id="+wellID;
            int nRow = stmt.executeUpdate(sbdb.modQuery(sql));
            if (nRow == 0) {
                sql = "INSERT INTO "+sbdb.DBTableName("sbssr")+" (well_id,samp_id,age_below,interp_id,"+Audit.sqlFieldString()
                      +") VALUES ("+wellID+","+sampID+","+ageBelow+","+interpID+","+audit.sqlInsert(sbdb,stmt)+")";
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
            this.ageBelow = ageBelow;
        }
    }

    void store(SBdb sbdb, int sampID, int wellID, int interpID) throws SQLException {

        // The old row is removed first, so the insert below does not sit beside an older row for
        // the same ids.
        String sql = "DELETE FROM "+sbdb.DBTableName("SBSSR")+" WHERE well_id="+wellID+" AND samp_id="+sampID+" AND interp_id="+interpID;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {

            stmt.executeUpdate(sbdb.modQuery(sql));
            // When every value is null the row stays deleted, which is how clearing all fields is
            // stored.
            if (ratio == null && age == null && ageBelow == null && ageErrorPlus == null &&ageErrorMinus == null) {
                stmt.close();
                return; // nothing to do
            }

            // insert
            sql = "INSERT INTO "+sbdb.DBTableName("SBSSR")+" (well_id,interp_id,samp_id,ratio,age,age_below,ageplus,ageminus,"
                  +Audit.sqlFieldString();
            sql+=") VALUES(";
            // A null field concatenates as the text null, which SQL reads as a NULL literal. For
            // example, well 1, interp 2, sample 3 with ratio null and age 12.5 give
            // 1,2,3,null,12.5,...
            sql+=wellID+","+interpID+","+sampID+","+ratio+","+age+","+ageBelow+","+ageErrorPlus+","+ageErrorMinus+","+audit.sqlInsert(sbdb,stmt);

            sql+=")";
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
    }

    void delete(SBdb sbdb, int sampID, int wellID, int interpID) throws SQLException {

        // Does nothing and returns quietly when there is no connected database.
        if (sbdb == null || !sbdb.isConnected()) return;

        String sql = "DELETE FROM "+sbdb.DBTableName("SBSSR")+" WHERE well_id="+wellID+" AND samp_id="+sampID+
                     " AND interp_id="+interpID;

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
    }

}
