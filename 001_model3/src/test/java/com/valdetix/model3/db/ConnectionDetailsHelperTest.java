/*
 * Checks the JDBC URL, table prefix, connection properties and initial SQL that
 * ConnectionDetailsHelper.getConnectionDetails builds for H2, Oracle thin and OCI, SQL Server,
 * PostgreSQL and MySQL. Environment variables come from a map-backed EnvironmentVariableProvider,
 * so each case fixes its own environment instead of reading the process's. Most cases go through
 * cd, which passes false as the third argument, the flag that the H2 case shows controls whether
 * the database may be created.
 */
package com.valdetix.model3.db;

import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import util.EnvironmentVariableProvider;

import static org.junit.jupiter.api.Assertions.*;

class ConnectionDetailsHelperTest
{
    /**
     * Gives null for every variable name.
     */
    private static final EnvironmentVariableProvider NO_ENV = env(Map.of());

    private static EnvironmentVariableProvider env(Map<String, String> vars)
    {
        return new EnvironmentVariableProvider() {
            @Override
            public String getenv(String name) {
                return vars.get(name);
            }
        };
    }

    private static ConnectionDetails cd(DBDriverType t, String host, String inst, String login, String pw, String newPw,
                                        EnvironmentVariableProvider evp, boolean encrypt)
    {
        return ConnectionDetailsHelper.getConnectionDetails(t, host, false, inst, login, pw, newPw, evp, encrypt);
    }

    @Test
    void h2UrlRefusesToCreateUnlessAllowed()
    {
        // This overload takes no environment provider. With creation not allowed the URL gets
        // IFEXISTS=TRUE and there are no properties.
        ConnectionDetails open = ConnectionDetailsHelper.getConnectionDetails(DBDriverType.H2, "/d/db", false, null, "sa", "pw", null, false);
        assertEquals("jdbc:h2:/d/db;IFEXISTS=TRUE", open.driverString());
        assertNull(open.props());
        assertEquals("sa", open.instanceLogin());
        ConnectionDetails create = ConnectionDetailsHelper.getConnectionDetails(DBDriverType.H2, "/d/db", true, null, "sa", "pw", null, false);
        assertEquals("jdbc:h2:/d/db", create.driverString());
    }

    @Test
    void oracleUrlsAndTablePrefix()
    {
        // The instance XE.TEAM1 splits at the dot: XE becomes the service after //db:1521/ and
        // TEAM1 the table prefix, while np is sent as OCINewPassword.
        ConnectionDetails thin = cd(DBDriverType.ORACLE, "db:1521", "XE.TEAM1", "u", "p", "np", NO_ENV, false);
        assertEquals("jdbc:oracle:thin:@//db:1521/XE", thin.driverString());
        assertEquals("TEAM1", thin.tablePrefix());
        assertEquals("u", thin.props().get("user"));
        assertEquals("np", thin.props().get("OCINewPassword"));

        ConnectionDetails oci = cd(DBDriverType.ORACLE_OCI, "db:1521", ":ORCL", "u", "", "np", NO_ENV, false);
        // A leading colon selects the SID form, here @db:1521:ORCL, and with no dot the prefix
        // stays null.
        assertEquals("jdbc:oracle:oci:@db:1521:ORCL", oci.driverString());
        assertNull(oci.tablePrefix());
        // no credentials without a password, and so no new password either
        assertNull(oci.props().get("user"));
        assertNull(oci.props().get("OCINewPassword"));
        assertEquals("256", oci.props().get("defaultRowPrefetch"));

        // A leading slash names a service, giving //db/svc; a null instance leaves just //db.
        assertEquals("jdbc:oracle:thin:@//db/svc", cd(DBDriverType.ORACLE, "db", "/svc", null, null, null, NO_ENV, false).driverString());
        assertEquals("jdbc:oracle:thin:@//db", cd(DBDriverType.ORACLE, "db", null, null, null, null, NO_ENV, false).driverString());

        String desc = "(DESCRIPTION=(ADDRESS=(HOST=db)))";
        // A host holding a parenthesised descriptor is used as the URL target unchanged, and here
        // the whole instance PFX becomes the table prefix.
        ConnectionDetails full = cd(DBDriverType.ORACLE, desc, "PFX", null, null, null, NO_ENV, false);
        assertEquals("jdbc:oracle:thin:@" + desc, full.driverString());
        assertEquals("PFX", full.tablePrefix());
        assertTrue(full.getInitSQL().startsWith("ALTER SESSION"));
    }

    @Test
    void sqlServerUrlAndEncryption()
    {
        ConnectionDetails plain = cd(DBDriverType.SQLSERVER, "srv:1433", "sbugs", "u", "p", null, NO_ENV, false);
        assertEquals("jdbc:sqlserver://srv:1433;databaseName=sbugs", plain.driverString());
        // Encryption off is still written out as encrypt=false, and the password travels in the
        // properties.
        assertEquals("false", plain.props().get("encrypt"));
        assertEquals("p", plain.props().get("password"));

        // OS authentication: no user or password in the properties
        ConnectionDetails enc = cd(DBDriverType.SQLSERVER, "srv", "sbugs", " ", null, null, NO_ENV, true);
        // Encrypting keeps certificate checking on, since trustServerCertificate is false.
        assertEquals("true", enc.props().get("encrypt"));
        assertEquals("false", enc.props().get("trustServerCertificate"));
        assertFalse(enc.props().containsKey("user"));
        assertFalse(enc.props().containsKey("password"));
    }

    @Test
    void postgresUrlPrefixAndSsl()
    {
        ConnectionDetails plain = cd(DBDriverType.POSTGRESQL, "pg:5432", "sales.team1", "u", "p", null, NO_ENV, false);
        // sales.team1 splits into database sales and prefix team1, and autosave=always is
        // appended. Without encryption there are no properties and no initial SQL.
        assertEquals("jdbc:postgresql://pg:5432/sales?autosave=always", plain.driverString());
        assertEquals("team1", plain.tablePrefix());
        assertNull(plain.props());
        assertEquals("", plain.getInitSQL());

        Properties enc = cd(DBDriverType.POSTGRESQL, "pg", "sales", "u", "p", null, NO_ENV, true).props();
        // The encrypt flag alone gives sslmode require with ssl true.
        assertEquals("require", enc.get("sslmode"));
        assertEquals("true", enc.get("ssl"));

        // an SSL path in the environment wins over the encrypt flag
        Properties ssl = cd(DBDriverType.POSTGRESQL, "pg", "sales", "u", "p", null,
                env(Map.of("JSBUGS30_SSLPATH", "/certs/")), false).props();
        assertEquals("verify-ca", ssl.get("sslmode"));
        // File names are appended straight to the path, so the path keeps its trailing slash.
        assertEquals("/certs/client-key.der", ssl.get("sslkey"));
        assertEquals("/certs/server-ca.pem", ssl.get("sslrootcert"));
        assertEquals("", ssl.get("sslpassword"));
    }

    @Test
    void mySqlUrlAndInitSql()
    {
        ConnectionDetails my = cd(DBDriverType.MYSQL, "my:3306", "sbugs", "u", "p", null, NO_ENV, false);
        assertEquals("jdbc:mysql://my:3306/sbugs", my.driverString());
        assertNull(my.props());
        // MySQL also has no properties but sets READ COMMITTED isolation through its initial SQL.
        assertEquals("SET SESSION TRANSACTION ISOLATION LEVEL READ COMMITTED;", my.getInitSQL());
    }
}
