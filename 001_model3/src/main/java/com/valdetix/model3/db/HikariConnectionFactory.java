/*
 * Wraps a lazily built HikariCP pool around a ConnectionDetails record. The first getConnection
 * builds the pool from the record, using either the URL plus login fields or the record's own
 * properties. The record's initialisation SQL runs on each new pooled connection. close shuts the
 * pool and clears it, so a later getConnection builds a new one.
 */
package com.valdetix.model3.db;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is used to provide the Hikari connection tool that supports connection pooling, if needed, during a multithreaded
 * run.
 */
public class HikariConnectionFactory implements ConnectionFactory
{
    private final ConnectionDetails connDetails;
    private final int maxPoolSize;
    private HikariDataSource ds;

    public HikariConnectionFactory(ConnectionDetails connDetails, int maxPoolSize)
    {
        this.connDetails = connDetails;
        this.maxPoolSize = maxPoolSize;
    }

    private static final Logger LOGGER = Logger.getLogger(HikariConnectionFactory.class.getName());

    public void setupDataSource()
    {
        if (connDetails==null)
            throw new IllegalStateException("Can't setup a data source with no connection details set.");

        HikariConfig config = new HikariConfig();
        config.setMaximumPoolSize(maxPoolSize);

        // Without props, user and password go through Hikari's own setters and the statement-cache
        // properties are added here, matching what the Oracle builder puts in its props. With
        // props, they are passed to the driver unchanged.
        if (connDetails.props()==null)
        {
            config.setJdbcUrl(connDetails.driverString());
            config.setUsername(connDetails.instanceLogin());
            config.setPassword(connDetails.password());
            config.addDataSourceProperty("cachePrepStmts", "true");
            config.addDataSourceProperty("prepStmtCacheSize", "250");
            config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
        } else {
            config.setJdbcUrl(connDetails.driverString());
            config.setDataSourceProperties(connDetails.props());
        }

        final String initSQL = connDetails.getInitSQL();
        if (!initSQL.isEmpty())
            config.setConnectionInitSql(initSQL);

        LOGGER.log(Level.CONFIG, "Hikari connection timeout (secs) " + config.getConnectionTimeout() / 1000);

        ds = new HikariDataSource(config);

        // For URLs naming ActiveDirectory authentication, the login timeout is raised to at least
        // 20 seconds; a data source that rejects this only logs a warning.
        if (connDetails.driverString().contains("ActiveDirectory"))
        {
            try
            {
                LOGGER.log(Level.CONFIG, "Hikari login timeout (secs) " + ds.getLoginTimeout());
                if (ds.getLoginTimeout() < 20) ds.setLoginTimeout(20); // make sure we use at least 20s
            }
            catch (Exception e)
            {
                // the login timeout may not be supported by the data source
                LOGGER.log(Level.WARNING, e.getMessage(), e);
            }
        }
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        // Synchronized so that concurrent first calls build only one pool.
        HikariDataSource local;
        synchronized (this)
        {
            if (ds == null)
                setupDataSource();
            // Taking a local copy inside the lock lets the blocking pool call happen outside it.
            local = ds;
        }
        return local.getConnection();
    }

    @Override
    public String getTablePrefix()
    {
        return connDetails.tablePrefix();
    }

    @Override
    public void close()
    {
        if (ds != null)
        {
            ds.close();
            ds = null;
        }
    }

}
