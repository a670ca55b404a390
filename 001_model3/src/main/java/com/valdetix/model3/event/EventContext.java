package com.valdetix.model3.event;

/**
 * Where an event is shown: in a well or in a scheme. Each context has its own event prefixes.
 */
public enum EventContext {
    /**
     * Only WELL selects the well prefix; any other value selects the scheme prefix.
     */
    WELL, SCHEME
}
