package model3.exception;

import java.sql.SQLException;

import model3.ConnectionProvider;

/**
 * <p>An unchecked exception that wraps an SQLException, optionally recording whether a rollback
 * of the connection was performed when it was created.
 * </p>
 * 
 * <p>The wrapped SQLException is available through getCause().
 * </p>
 */
public class SuppressedSQLException extends RuntimeException
{
	private boolean hasRolledBack = false;
	private Exception rollbackException;

	private SuppressedSQLException(String msg, SQLException cause) 
	{
		super(msg, cause);
	}
	
	/**
	 * Static factory method: wraps the cause and attempts to roll back the given connection.
	 * If the rollback fails, its exception is kept and hasRolledBack() returns false.
	 */
	public static SuppressedSQLException withRollback(String msg, SQLException cause, ConnectionProvider con)
	{
		SuppressedSQLException r = new SuppressedSQLException(msg, cause);
		try
		{
			// A failure here is kept rather than thrown, so the caller still receives this
			// exception wrapping the original SQLException.
			con.doRollback();
			// Set only after doRollback returns, so a rollback that throws leaves this false.
			r.hasRolledBack = true;
		}
		catch(Exception e)
		{
			r.rollbackException = e;
		};
		return r;
	}
	
	
	/**
	 * Static factory method: wraps the cause without attempting a rollback.
	 */
	public static SuppressedSQLException withoutRollback(SQLException cause)
	{
		// No message is passed, so getMessage() gives whatever the superclass derives from the
		// cause.
		return new SuppressedSQLException(null, cause);
	}
	
	/**
	 * @return true if the connection was successfully rolled back when this exception was created.
	 */
	public boolean hasRolledBack()
	{
		return hasRolledBack;
	}
}
