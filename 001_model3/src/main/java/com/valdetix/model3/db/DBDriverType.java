/*
 * Lists the selectable database drivers, each shown by a readable name through toString, and maps
 * free-form driver names onto them.
 */
package com.valdetix.model3.db;

/**
 * Database drivers that can be chosen for a connection.
 *
 */
public enum DBDriverType
{
    H2("H2"),
    SQLSERVER("SQL Server"),
    ORACLE("Oracle"),
    ORACLE_OCI("Oracle OCI"),
    POSTGRESQL("PostgreSQL"),
    MYSQL("MySQL");

    private final String name;

    DBDriverType(String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        return name;
    }


    public static DBDriverType getDriverType(String driverName)
    {
        if (driverName==null) return null;
        // Exact constant names match case-insensitively ("oracle_oci" gives ORACLE_OCI).
        // Otherwise, case-sensitive substrings are checked in order, so "jdbc:oracle:oci:" gives
        // ORACLE_OCI and "jdbc:oracle:thin:" gives ORACLE. An unmatched name gives null.
        try
        {
            return valueOf(driverName.toUpperCase());
        } catch (IllegalArgumentException iae)
        {
            if (driverName.contains("mysql")) return MYSQL;
            if (driverName.contains("sqlserver")) return SQLSERVER;
            if (driverName.contains("h2")) return H2;
            if (driverName.contains("oracle")) return driverName.contains("oci") ? ORACLE_OCI : ORACLE; // hack to distinguish between ORACLE thin and OCI.
            if (driverName.contains("postgres")) return POSTGRESQL;

            return null;
        }
    }
}
