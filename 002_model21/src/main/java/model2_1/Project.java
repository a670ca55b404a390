/*
 * Represents a named well list held as one row of the SBWLLST table with audit columns, while its
 * member rows live in SBWLMB. It is built from given values or by loading a row by ID. Each write
 * checks permission through SBRestrictable, with store inserting, update and updateAudit
 * rewriting, and delete removing member rows and then the list row. Updates work on a copy of the
 * audit and adopt it, with any new name, only after the SQL succeeds. Equality and hashing use
 * only the ID, while ordering uses the name ignoring case.
 */
package model2_1;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import util.SB;
import util.SBObservable;
import util.SBPermissionException;

/**
 * A list of wells
 *MB table holds the ProjectMembers
 */
public class Project extends SBObservable implements Comparable {

    private final int ID;
    private String name;
    private Audit audit;

    Project(int projID, String name,Audit audit) {
        // These checks run only when JVM assertions are enabled.
        assert projID > 0;
        assert name != null&&!name.isEmpty();
        assert audit!=null;
        this.ID = projID;
        this.name = name;
        this.audit = audit;
    }

    Project(SBdb sbdb,int projID) throws SQLException {
        this.ID = projID;
        String sql = "SELECT name," + Audit.sqlFieldString() + " FROM " + sbdb.DBTableName("SBWLLST") +
                " WHERE id=" + projID;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                name=rs.getString("name").trim();
                audit = new Audit(rs);
            }
        }
        if(this.name==null) {
            this.name="<none>";
        }
    }

    public String getName() {
        return this.name;
    }

    Date getUpdated() {
        return audit.updated;
    }

    public void update(SBdb sbdb,String name) throws SQLException, SBPermissionException {
        if(name==null||name.isEmpty()) {
            throw new IllegalArgumentException("Attempt to change project name to "+name);
        } else {
            if (!SBRestrictable.canWrite(sbdb)) {
                throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
            }
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                // The SET clause is built from a copy, so a failed UPDATE leaves this object's
                // name and audit as they were.
                Audit temp = new Audit(audit);
                String sql = "UPDATE " + sbdb.DBTableName("SBWLLST") +
                        " SET name=" + SB.DBString(name) +"," + temp.sqlUpdate(sbdb, stmt, false) +
                        " WHERE id=" + this.ID;
                stmt.executeUpdate(sbdb.modQuery(sql));
                this.name = name;
                this.audit = temp;
                // Marks the project as changed only after the new state is in place.
                this.setChanged();
            }
        }
    }

    void updateAudit(SBdb sbdb) throws SQLException {
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            Audit temp = new Audit(audit);
            String sql = "UPDATE " + sbdb.DBTableName("SBWLLST") +
                    " SET " + temp.sqlUpdate(sbdb, stmt, false) +
                    " WHERE id=" + this.ID;
            stmt.executeUpdate(sbdb.modQuery(sql));
            audit = temp;
            setChanged();
        }
    }

    /**
     * ID is final, so a copy takes only the name and its own audit copy.
     */
    void copy(Project rhs) {
        this.name = rhs.name;
        this.audit = new Audit(rhs.audit);
    }

    public int getID() {
        return ID;
    }

    @Override
    public String toString() {
        return this.name;
    }

    void store(SBdb sbdb) throws SQLException, SBPermissionException {
        if (this.name == null || this.name.isEmpty()) {
            throw new IllegalStateException("Attempt to store well list with no name");
        } else if (ID <= 0) {
            throw new IllegalStateException("Attempt to store well list with illegal ID: " + ID);
        } else {
            if (!SBRestrictable.canWrite(sbdb)) {
                throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
            }
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                String sql = "INSERT INTO " + sbdb.DBTableName("SBWLLST");
                sql += " (ID,name," + Audit.sqlFieldString() + ") VALUES (" +
                        this.ID + "," +
                        SB.DBString(this.name) + "," +
                        this.audit.sqlInsert(sbdb, stmt) + ")";
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
        }
    }

    void delete(SBdb sbdb) throws SQLException, SBPermissionException {
        if (!SBRestrictable.canWrite(sbdb)) {
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        }

        // Member rows go first, then the list row, both through the same statement.
        String sql = "DELETE FROM " + sbdb.DBTableName("SBWLMB") +
                " WHERE id=" + this.ID;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            stmt.executeUpdate(sbdb.modQuery(sql));
            sql = "DELETE FROM " + sbdb.DBTableName("SBWLLST") +
                    " WHERE id=" + this.ID;
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
    }

    @Override
    public int compareTo(Object o) {
        if (o instanceof Project) {
            // Names differing only in case compare as 0 even when IDs differ, and any non-Project
            // also gives 0.
            return this.name.compareToIgnoreCase(((Project) o).name);
        }
        return 0;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Example: ID 3 gives 97 * 5 + 3 = 488, matching equals, which looks only at the ID.
        hash = 97 * hash + this.ID;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Project other = (Project) obj;
        if (this.ID != other.ID) {
            return false;
        }
        return true;
    }
}
