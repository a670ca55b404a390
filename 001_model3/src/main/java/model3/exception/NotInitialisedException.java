package model3.exception;

/**
 * <p>
 * Signals that something that should not be null was found to be null.
 * </p>
 * 
 */
public class NotInitialisedException extends RuntimeException
{
	public NotInitialisedException(String description)
	{
		super(getErrorMessage(description));		
	}
	
	private static String getErrorMessage(String description)
	{
		// Capitalises the first character and appends the suffix; a null description throws
		// NullPointerException and an empty one throws StringIndexOutOfBoundsException.
		return description.substring(0,1).toUpperCase()+description.substring(1).trim()+" not initialised"; 
	}
}
