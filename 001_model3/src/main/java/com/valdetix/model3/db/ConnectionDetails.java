package com.valdetix.model3.db;

import java.util.Properties;

/**
 * This is used to hold details on DB connection.
 */
public record ConnectionDetails(String driverString, Properties props, String instanceLogin, String password, String tablePrefix)
{
    /**
     * Get a SQL String to initialise a connection e.g. to set Date formats
     */
    public String getInitSQL() {
        // An empty string means no session set-up; callers test isEmpty, so this must never be
        // null.
        String sql = ""; // no initialisation needed for H2 or Postgres

        // Matching is on the lowercased URL prefix, so the result depends only on driverString; a
        // null driverString throws here.
        if (driverString.toLowerCase().startsWith("jdbc:oracle")) {
            sql = "ALTER SESSION SET NLS_DATE_FORMAT='yyyy-mm-dd HH24:MI:SS' NLS_TIMESTAMP_FORMAT='yyyy-mm-dd HH24:MI:SS' NLS_NUMERIC_CHARACTERS='.,'";
        } else if (driverString.toLowerCase().startsWith("jdbc:sqlserver")) {
            // Two statements in one string rely on the driver accepting a batch in a single
            // executeUpdate.
            sql = "SET LANGUAGE BRITISH;SET DATEFORMAT ymd";
        } else if (driverString.toLowerCase().startsWith("jdbc:mysql")) {
            sql = "SET SESSION TRANSACTION ISOLATION LEVEL READ COMMITTED;";
        }
        return sql;
    }
}
