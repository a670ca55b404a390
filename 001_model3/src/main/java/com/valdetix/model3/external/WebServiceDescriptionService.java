package com.valdetix.model3.external;

import java.util.Optional;

/**
 * Gives the descriptions of the external web services known to the database.
 */
public interface WebServiceDescriptionService {

    /**
     * Returns the description of the service with the given ID, or empty if there is none.
     */
    Optional<WebServiceDescription> getServiceDescription(int serverID);
}
