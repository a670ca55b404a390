/*
 * Checks how a driver type is resolved from either a driver name or a JDBC URL, and which session
 * set-up SQL a connection gets for each database engine.
 */
package com.valdetix.model3.db;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ConnectionDetailsTest
{
    @Test
    void driverTypeFromNameOrUrl()
    {
        // The name "oracle_oci" and an OCI URL both give ORACLE_OCI, and a thin URL gives plain
        // ORACLE; an unrecognised URL and null both give null.
        assertEquals(DBDriverType.ORACLE_OCI, DBDriverType.getDriverType("oracle_oci"));
        assertEquals(DBDriverType.ORACLE_OCI, DBDriverType.getDriverType("jdbc:oracle:oci:@x"));
        assertEquals(DBDriverType.ORACLE, DBDriverType.getDriverType("jdbc:oracle:thin:@x"));
        assertEquals(DBDriverType.H2, DBDriverType.getDriverType("jdbc:h2:./db"));
        assertNull(DBDriverType.getDriverType("jdbc:unknown"));
        assertNull(DBDriverType.getDriverType(null));
    }

    @Test
    void initSqlPerEngine()
    {
        assertEquals("", new ConnectionDetails("jdbc:h2:./db", null, null, null, null).getInitSQL());
        // The upper-case URL still counts as Oracle, so the engine match here ignores case; Oracle
        // gets ALTER SESSION SQL and H2 an empty string.
        assertTrue(new ConnectionDetails("JDBC:ORACLE:thin:@h/s", null, null, null, null).getInitSQL().startsWith("ALTER SESSION"));
        assertEquals("SET LANGUAGE BRITISH;SET DATEFORMAT ymd", new ConnectionDetails("jdbc:sqlserver://h", null, null, null, null).getInitSQL());
    }
}
