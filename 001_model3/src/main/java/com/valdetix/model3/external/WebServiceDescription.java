package com.valdetix.model3.external;

/**
 * An external web service, as stored in a row of WS_SERVERS.
 */
public record WebServiceDescription(int ID, WebServiceType type, String name, String URL, boolean requiresCredentials,
        boolean proxy) {

    /**
     * Returns a copy of this description with the given ID.
     */
    public WebServiceDescription withID(int ID) {
        // A record cannot be changed, so a new ID means building a new record with all other
        // fields kept.
        return new WebServiceDescription(ID, type, name, URL, requiresCredentials, proxy);
    }
}
