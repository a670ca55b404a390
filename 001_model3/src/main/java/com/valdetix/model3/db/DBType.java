/*
 * Enumerates the database products a connection can be identified as, each pairing a fixed numeric
 * registration code with a display name; the codes are not in declaration order.
 */
package com.valdetix.model3.db;

/**
 * This is used to hold database types.
 *
 */
public enum DBType
{
    ORACLE(2, "Oracle"),
    ACCESS(6, "Access"), // for UCanAccess access
    MSSQLSERVER(3, "SQL Server"),
    MYSQL(4, "MySQL"),
    SQLITE(5, "SQLite"),
    H2(7, "H2"),
    POSTGRESQL(8, "PostgreSQL");

    private final int regType;
    private final String name;

    DBType(int regType, String name)
    {
        this.regType = regType;
        this.name = name;
    }

    public int getRegType()
    {
        return regType;
    }

    public String getName()
    {
        return name;
    }
}
