/*
 * Opens a new JDBC connection from a ConnectionDetails record on every call, with no pooling, and
 * runs the record's database-specific initialisation SQL on it before returning it. Properties
 * come from the record when present; otherwise they are built from the login fields. The table
 * prefix is passed straight through, and close has nothing to release.
 */
package com.valdetix.model3.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class BasicConnectionFactory implements ConnectionFactory
{
    private static final Logger LOGGER = Logger.getLogger(BasicConnectionFactory.class.getName());
    private final ConnectionDetails connDetails;

    public BasicConnectionFactory(ConnectionDetails connDetails) {
        this.connDetails = connDetails;
    }

    @Override
    public Connection getConnection() throws SQLException   {
        final Properties props;
        // A null props means the helper built no driver-specific properties (always for H2 and
        // MySQL, and for Postgres without SSL or encryption). Credentials are then added only when
        // a login is given, so a null login connects with no user property.
        if (connDetails.props()==null)
        {
            props = new Properties();
            if (connDetails.instanceLogin()!=null) {
                props.put("user", connDetails.instanceLogin());
                props.put("password", connDetails.password());
            }
        } else {
            props = connDetails.props();
        }

        // Only the password's length is logged, never its text; a blank login is reported as OS
        // authentication.
        if (!StringUtils.isBlank(connDetails.instanceLogin())) {
            LOGGER.log(Level.INFO, "Connecting (v3.0) with:{0} (user={1}, password={2})", new Object[]{connDetails.driverString(), connDetails.instanceLogin(), connDetails.password() == null ? "" : "(" + connDetails.password().length() + " chars)"});
        } else {
            LOGGER.log(Level.INFO, "Connecting (v3.0) with:{0}  (system properties used for OS Authentication)", connDetails.driverString());
        }

        final Connection c = DriverManager.getConnection(connDetails.driverString(), props);
        final String initSQL = connDetails.getInitSQL();
        if (!initSQL.isEmpty())
        {
            try (Statement stmt = c.createStatement())
            {
                stmt.executeUpdate(initSQL);
            }
        }
        return c;
    }

    @Override
    public String getTablePrefix() {
        return connDetails.tablePrefix();
    }

    @Override
    public void close() {
        // no resources in this implementation
    }
}
