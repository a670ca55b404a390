package com.valdetix.model3.audit;

import java.time.Instant;
import java.time.LocalDate;

/**
 * Who created, modified and last updated a record, and when. Dates may be null when unknown.
 */
public interface Audit {

    /**
     * A user ID of 0 means no user is recorded.
     */
    int getCreatorID();

    LocalDate getCreated();

    int getModifierID();

    LocalDate getModified();

    int getUpdaterID();

    Instant getUpdated();
}
