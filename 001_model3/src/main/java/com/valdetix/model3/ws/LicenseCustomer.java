package com.valdetix.model3.ws;

/**
 * The licensed customer, written in the header of exported files.
 */
public interface LicenseCustomer {

    String getCompany();

    String getLocation();
}
