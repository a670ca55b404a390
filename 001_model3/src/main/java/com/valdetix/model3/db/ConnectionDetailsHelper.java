/*
 * Turns user-facing connection settings into a ConnectionDetails record by dispatching on the
 * driver type to one builder per database family. Each builder assembles the JDBC URL, decides
 * whether a Properties object is needed, and may split a table prefix off the instance name. The
 * public entry point supplies a real environment-variable provider, while the package-level
 * overload accepts any provider, which lets the Postgres SSL settings read from the environment be
 * varied. The connection factories use the record's props when present and its login fields
 * otherwise.
 */
package com.valdetix.model3.db;

import java.sql.DriverManager;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import util.EnvironmentVariableProvider;

public class ConnectionDetailsHelper
{
    private static final Logger LOGGER = Logger.getLogger(ConnectionDetailsHelper.class.getName());

    /**
     * newPassword is used only by the Oracle builder, encrypt only by SQL Server and Postgres, and
     * allowCreateEmpty only by H2.
     */
    public static ConnectionDetails getConnectionDetails(DBDriverType driverType, String hostName, boolean allowCreateEmpty,
                                                         String instanceName, String instanceLogin, String password, String newPassword,
                                                         boolean encrypt) throws IllegalArgumentException
    {
        return getConnectionDetails(driverType, hostName, allowCreateEmpty, instanceName, instanceLogin, password, newPassword, new EnvironmentVariableProvider(), encrypt);
    }

    static ConnectionDetails getConnectionDetails(DBDriverType driverType, String hostName,
                                                  boolean allowCreateEmpty, String instanceName,
                                                  String instanceLogin, String password, String newPassword,
                                                  EnvironmentVariableProvider evp,
                                                  boolean encrypt)
        throws IllegalArgumentException
    {
        // Logs the drivers DriverManager has registered at this point, before any URL is built.
        LOGGER.log(Level.INFO, "Registered drivers: {0}", DriverManager.drivers().collect(Collectors.toList()).toString());

        final ConnectionDetails connDetails;
        switch (driverType) {
            case H2 -> connDetails = getH2driverString(hostName, allowCreateEmpty, instanceLogin, password);
            case SQLSERVER -> connDetails = getSqlServerDriverString(hostName, instanceName, instanceLogin, password, encrypt);
            case ORACLE, ORACLE_OCI -> connDetails = getOracleDriverString(instanceName, driverType, hostName, instanceLogin, password, newPassword);
            case POSTGRESQL -> connDetails = getPostgresDriverString(instanceName, hostName, instanceLogin, password, evp, encrypt);
            case MYSQL -> connDetails = getMySqlDriverString(hostName, instanceName, instanceLogin, password);
            // Unreachable with the six constants DBDriverType declares; any further constant
            // without a case ends up here.
            default -> throw new IllegalArgumentException("Cannot connect with driver type: " + driverType);
        }
        return connDetails;
    }

    private static ConnectionDetails getOracleDriverString(String instanceName, DBDriverType driverType, String hostName, String instanceLogin,
                                                           String password, String newPassword) {
        Properties props = null;
        String tablePrefix = null;


        // A dotted instance name carries a table prefix after its last dot: "ORCL.TEAM1" gives
        // service "ORCL" and prefix "TEAM1", and "A.B.C" gives "A.B" and "C".
        if (instanceName != null && instanceName.contains(".")) {
            tablePrefix = instanceName.substring(instanceName.lastIndexOf('.')+1);
            instanceName = instanceName.substring(0, instanceName.lastIndexOf("."));
        }

        final String driverPrefix = switch(driverType) {
            case ORACLE 	->	"jdbc:oracle:thin:";
            case ORACLE_OCI 	  ->  "jdbc:oracle:oci:";
            default -> throw new IllegalStateException("not Oracle type: " + driverType);
        };
        String driverString = driverPrefix;

        // A host containing DESCRIPTION is taken as a complete TNS descriptor, so the instance
        // name is not appended to the URL. What remains of the instance name becomes the table
        // prefix instead, overriding any prefix split off above; "ORCL.TEAM1" then yields prefix
        // "ORCL".
        if (hostName.toUpperCase().contains("DESCRIPTION")) {
            driverString += "@" + hostName; // use full URL connection string - possibly with instancename = prefix
            tablePrefix = instanceName;
            instanceName = "";
        } else {
            if (instanceName==null || instanceName.isEmpty())
                driverString += "@//" + hostName;
            else {
                // The first character picks the URL form: "/svc" gives "@//host/svc", ":SID" gives
                // "@host:SID", and plain "svc" gives "@//host/svc" with the slash added. For
                // example, host "db:1521" with "ORCL" gives "jdbc:oracle:thin:@//db:1521/ORCL".
                switch (instanceName.charAt(0))
                {
                    case '/' :  driverString += "@//" + hostName + instanceName; break;
                    case ':' :  driverString += "@"   + hostName + instanceName; break;
                    default  :  driverString += "@//" + hostName + "/" + instanceName; break;
                }
            }
        }

        props = new Properties();
        // Credentials go into props only when both login and password are non-empty, and
        // OCINewPassword only alongside them. Without credentials, the props carry just the
        // prefetch and statement-cache settings.
        if (instanceLogin != null && !instanceLogin.isEmpty() && password != null && !password.isEmpty()) {
            props.put("user", instanceLogin);
            props.put("password", password);
            if (newPassword!=null && !newPassword.isEmpty()) {
                props.put("OCINewPassword",newPassword);
            }
        }

        final String fetchSize = "256";
        LOGGER.log(Level.INFO, "Setting preFetch size to: " + fetchSize);
        props.put("defaultRowPrefetch", fetchSize);
        props.put("cachePrepStmts", "true");
        props.put("prepStmtCacheSize", "250");
        props.put("prepStmtCacheSqlLimit", "2048");

        return new ConnectionDetails(driverString, props, instanceLogin, password, tablePrefix);
    }

    private static ConnectionDetails getH2driverString(String hostName, boolean allowCreateEmpty, String instanceLogin, String password)
    {
        String driverString = "jdbc:h2:" + hostName;
        // IFEXISTS=TRUE stops H2 from creating a new empty database when the path does not exist;
        // for example, host "~/data/db" gives "jdbc:h2:~/data/db;IFEXISTS=TRUE".
        if (allowCreateEmpty==false) driverString += ";IFEXISTS=TRUE";
        return new ConnectionDetails(driverString, null, instanceLogin, password, null);
    }

    private static ConnectionDetails getPostgresDriverString(final String instanceName, final String hostName, final String instanceLogin, final String password, EnvironmentVariableProvider envProvider, boolean encrypt)
    {
        Properties props = null;
        String driverString = null;
        String tablePrefix = null;

        final String dbName;
        // Uses the same prefix split as Oracle, but here instanceName must not be null:
        // "sales.team1" connects to database "sales" with prefix "team1".
        if (instanceName.contains(".")) { // connect method 2
            tablePrefix = instanceName.substring(instanceName.lastIndexOf('.')+1);
            dbName = instanceName.substring(0, instanceName.lastIndexOf("."));
        } else {
            dbName = instanceName; // connect method 1
        }

        driverString = "jdbc:postgresql://" + hostName +"/" + dbName;

        driverString += "?autosave=always";

        // use SSL connection
        final String sslPrefix = envProvider.getenv("JSBUGS30_SSLPATH");
        // When the SSL path variable is set, it takes precedence over encrypt. The certificate,
        // key and CA file paths are its value with fixed file names appended, so a directory value
        // must end in a separator, and the CA is verified. A missing key password becomes empty.
        if (sslPrefix != null)
        {
            String sslPassword = envProvider.getenv("JSBUGS30_SSLPASSWORD");
            if (sslPassword==null)
                sslPassword = "";
            props = new Properties();
            props.put("user", instanceLogin);
            props.put("password", password);
            props.put("ssl", true);
            props.put("sslmode", "verify-ca");
            props.put("sslcert", sslPrefix + "client-cert.pem");
            props.put("sslkey", sslPrefix + "client-key.der");
            props.put("sslrootcert", sslPrefix + "server-ca.pem");
            props.put("sslpassword", sslPassword);
        } else if (encrypt) {
            props = new Properties();
            props.put("user", instanceLogin);
            props.put("password", password);
            props.put("ssl", "true");
            props.put("sslmode", "require");
        }

        return new ConnectionDetails(driverString, props, instanceLogin, password, tablePrefix);
    }

    private static ConnectionDetails getSqlServerDriverString(String hostName, String instanceName, String instanceLogin, String password, boolean encrypt)
    {
        Properties props = null;

        // Login and password are added only when non-blank, so with both blank the driver receives
        // no credentials, as OS authentication requires.
        props = new Properties();
        // for Authentication cannot have these properties in the props
        if (StringUtils.isNotBlank(instanceLogin)) props.put("user", instanceLogin);
        if (StringUtils.isNotBlank(password)) props.put("password", password); // this can be null on OS Authentication as the props aren't needed
        // With trustServerCertificate false, the server certificate must validate for the
        // encrypted connection to succeed.
        if (encrypt) {
            props.put("encrypt", "true");
            props.put("trustServerCertificate", "false");
        } else {
            props.put("encrypt", "false");
        }

        return new ConnectionDetails("jdbc:sqlserver://" + hostName + ";databaseName=" + instanceName, props, instanceLogin, password, null);
    }

    private static ConnectionDetails getMySqlDriverString(String hostName, String instanceName, String instanceLogin, String password)
    {
        // Null props leaves the credentials, and under Hikari the statement-cache settings, to the
        // factory.
        return new ConnectionDetails("jdbc:mysql://" + hostName +"/" + instanceName, null, instanceLogin, password, null);
    }
}
