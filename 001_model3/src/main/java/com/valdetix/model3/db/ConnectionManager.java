/*
 * Holds one long-lived connection with auto-commit off for single-threaded work, and hands out
 * further new connections from the same factory. setupPersistentConnection must run before the
 * metadata, DB type and persistent wrapper are meaningful; until then they are null. Commit,
 * rollback and close act only when the persistent connection exists, and the combined close also
 * shuts the factory, such as a Hikari pool.
 */
package com.valdetix.model3.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * Used to create and access database connections.
 *
 */
public class ConnectionManager
{
    private final ConnectionFactory factory;
    private Connection persistentConnection;
    private DatabaseMetaData persistentConnectionMetaData;
    private DBType persistentConnectionDBType;

    public ConnectionManager(ConnectionFactory factory)
    {
        this.factory = factory;
    }

    public void setupPersistentConnection() throws SQLException
    {
        persistentConnection = factory.getConnection();
        persistentConnection.setAutoCommit(false);
        persistentConnectionMetaData = persistentConnection.getMetaData();
        // The database type is derived from the product name once, here, so getDBType returns null
        // until setup has run.
        persistentConnectionDBType = getDBTypeFromMetaData(persistentConnectionMetaData);
    }

    public boolean isPersistentConnectionPresent()
    {
        return persistentConnection != null;
    }

    /**
     * Auto-commit is off, so the caller owns the commit or rollback and the closing of this
     * connection.
     */
    public Connection getNewConnection() throws SQLException {
        final Connection c = factory.getConnection();
        c.setAutoCommit(false);
        return c;
    }

    public String getTablePrefix() {
        return factory.getTablePrefix();
    }

    // Wraps the persistent connection that is reused for single threaded access.
    public PersistentConnection getPersistentConnection()
    {
        // A new wrapper is made on each call; before setup, it is given null.
        return new PersistentConnection(persistentConnection); // do not give out the connection itself or suppliers may close it.
    }

    public DatabaseMetaData getConnectionMetaData()
    {
        return persistentConnectionMetaData;
    }

    public DBType getDBType()
    {
        return persistentConnectionDBType;
    }

    public boolean isConnectionValid()
    {
        if (persistentConnection!=null)
        {
            try
            {
                // Waits at most one second; a driver exception is reported as invalid rather than
                // thrown.
                return persistentConnection.isValid(1);
            } catch (SQLException e)
            {
                return false;
            }
        } else
        {
            return false;
        }
    }

    public void commitPersistentConnection() throws SQLException
    {
        if (persistentConnection!=null) persistentConnection.commit();
    }

    public void rollbackPersistentConnection() throws SQLException
    {
        if (persistentConnection!=null) persistentConnection.rollback();
    }

    public void closePersistentConnection() throws SQLException
    {
        if (persistentConnection!=null)
        {
            persistentConnection.close();
            // Clearing the field makes isPersistentConnectionPresent false and allows
            // setupPersistentConnection to run again.
            persistentConnection = null;
        }
    }

    public void closePersistentConnectionAndConnectionFactory() throws SQLException
    {
        if (persistentConnection!=null)
        {
            persistentConnection.close();
            persistentConnection = null;
        }
        if (factory!=null) {
            factory.close();
        }
    }

    /**
     * Names are tested in order. The first five are exact and case-insensitive, UCanAccess is a
     * lower-cased prefix, and the H2 and PostgreSQL checks are case-sensitive. An unrecognised
     * product name throws rather than guessing.
     */
    public static DBType getDBTypeFromMetaData(DatabaseMetaData meta) throws SQLException
    {
        final String dbTypeName = meta.getDatabaseProductName();

        if (dbTypeName.equalsIgnoreCase("ACCESS")) return DBType.ACCESS;
        if (dbTypeName.equalsIgnoreCase("ORACLE")) return DBType.ORACLE;
        if (dbTypeName.equalsIgnoreCase("Microsoft SQL Server")) return DBType.MSSQLSERVER;
        if (dbTypeName.equalsIgnoreCase("MySQL")) return DBType.MYSQL;
        if (dbTypeName.equalsIgnoreCase("SQLite")) return DBType.SQLITE;
        if (dbTypeName.toLowerCase().startsWith("ucanaccess")) return DBType.ACCESS;
        if (dbTypeName.startsWith("H2")) return DBType.H2;
        if (dbTypeName.equals("PostgreSQL")) return DBType.POSTGRESQL;

        throw new IllegalStateException("Cannot recognise database type of ODBC connection: " + dbTypeName);
    }
}
