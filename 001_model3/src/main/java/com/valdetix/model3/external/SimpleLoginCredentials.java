package com.valdetix.model3.external;

/**
 * User name and password for logging in to a web service.
 */
public record SimpleLoginCredentials(String username, String password) {
}
