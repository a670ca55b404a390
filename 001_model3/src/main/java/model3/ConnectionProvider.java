package model3;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Database access for the model: connection, table naming, dialect-specific query rewriting,
 * sequence numbers and transactions.
 */
public
interface ConnectionProvider
	{
	Connection
		getDatabase();
	 // for database type, as supported, modify query from Standard SQL for back-end support
	String
		modQuery(String sql);
	String
		DBTableName(String table);
	/**
	 * A null statement leaves the provider to supply its own.
	 */
	int
		nextControl(String tableName, String columnName, Statement stmt) throws SQLException;
	default
	int
		nextControl(String tableName, String columnName) throws SQLException
			{ return nextControl(tableName, columnName, null); }
	void
		commit() throws SQLException;
	 void
		doRollback();
	}
