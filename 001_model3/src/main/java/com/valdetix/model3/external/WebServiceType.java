package com.valdetix.model3.external;

/**
 * Kinds of external web service; the name is stored in WS_SERVERS.type.
 */
public enum WebServiceType {
    /**
     * The constant name is what is stored, so renaming a constant no longer matches stored rows.
     */
    WITSML
}
