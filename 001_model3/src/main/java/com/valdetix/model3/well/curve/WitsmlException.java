/*
 * Checked exception for WITSML server failures. It keeps the server's response code and builds its
 * message from that code, the response text, and the detail or cause.
 */
package com.valdetix.model3.well.curve;

public class WitsmlException extends Exception
{
    private final int serverResponseCode;
    private final String serverResponseMessage;

    public WitsmlException(int serverResponseCode, String serverResponseMessage, Throwable cause)
    {
        super(getMessage(serverResponseCode, serverResponseMessage,
                         cause != null ? cause.getMessage() : null), cause);
        this.serverResponseCode = serverResponseCode;
        this.serverResponseMessage = serverResponseMessage;
    }

    public WitsmlException(int serverResponseCode, String serverResponseMessage, String message)
    {
        super(getMessage(serverResponseCode, serverResponseMessage, message));
        this.serverResponseCode = serverResponseCode;
        this.serverResponseMessage = serverResponseMessage;
    }

    /**
     * Example: 404, "Not Found" and "timeout" give "WITSML error: timeout; server response:
     * 404:Not Found". A code of zero or less drops the code part.
     */
    private static String getMessage(int serverResponseCode, String serverResponseMessage, String message)
    {
        String s = "WITSML error";
        if (message != null)
            s += ": " + message;
        if (serverResponseCode > 0)
            s += "; server response: " + serverResponseCode;
        if (serverResponseMessage != null)
            s += ":" + serverResponseMessage;
        return s;
    }

    public int getServerResponseCode()
    {
        return serverResponseCode;
    }
}
