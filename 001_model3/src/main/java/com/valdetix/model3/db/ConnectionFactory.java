package com.valdetix.model3.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Supplies connections plus the table prefix that goes with them.
 */
public interface ConnectionFactory {
    Connection getConnection() throws SQLException;

    /* if multiple users in the same database/schema, then they can have their own tables labeled with the tablePrefix */
    String getTablePrefix();

    /**
     * Releases any shared resources such as a pool; connections already handed out are not closed
     * here.
     */
    void close();
}
