package util.exception;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Keeps the last SQL statement run, for error messages, and traces statements and transactions at FINE level. */
public final class SqlCache {

    private static final Logger LOGGER = Logger.getLogger(SqlCache.class.getName());

    /**
     * Volatile so a statement set on one thread is seen by another that reports an error. Only the
     * latest statement of any thread is kept.
     */
    private static volatile String sql;

    private SqlCache() {
    }

    public static void setSql(String s) {
        sql = s;
    }

    public static String getSql() {
        return sql;
    }

    public static void printSql() {
        // The message is only formatted, with the {0} parameter, when FINE is enabled.
        LOGGER.log(Level.FINE, "SQL: {0}", sql);
    }

    public static void printCommit() {
        LOGGER.fine("COMMIT");
    }

    public static void printRollback() {
        LOGGER.fine("ROLLBACK");
    }
}
