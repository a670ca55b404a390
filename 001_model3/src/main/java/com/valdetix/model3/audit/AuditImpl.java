package com.valdetix.model3.audit;

import com.valdetix.model3.user.UserService;

import java.time.Instant;
import java.time.LocalDate;

/**
 * Mutable audit record. A null user ID is held as 0 (no user).
 */
public class AuditImpl implements Audit {

    private int creatorID;
    private LocalDate created;
    private int modifierID;
    private LocalDate modified;
    private int updaterID;
    private Instant updated;

    public AuditImpl() {
    }

    /**
     * Builds the audit for a record being stored: the updater is the current user of the service
     * and the update time is <code>time</code>. The modification is set to the current user and
     * day unless it is to be preserved and is already filled in. A missing creation is filled in
     * the same way, so the result can be inserted.
     *
     * @param audit the existing audit, may be null for a new record
     * @param userService service giving the current user
     * @param time time of the update
     * @param preserveModification keep an existing modifier and modification date
     * @return a new audit, the given one is not changed
     */
    public static AuditImpl getAuditUpdate(Audit audit, UserService userService, Instant time,
            boolean preserveModification) {
        // Building a new object means the given audit is never changed.
        AuditImpl update = new AuditImpl();
        if (audit != null) {
            update.copyFields(audit);
        }
        int userID = userService.getUserID();
        // The creation and modification dates use today's date in the default zone, while updated
        // uses the time passed in. Near midnight the two can name different days.
        LocalDate today = LocalDate.now();
        // Creation is filled in only when it is missing, so an existing creator and creation date
        // always survive an update.
        if (update.creatorID == 0) {
            update.creatorID = userID;
        }
        if (update.created == null) {
            update.created = today;
        }
        // A half-filled pair, such as a modifier with no date, is replaced as a whole even when
        // preservation is asked for.
        if (!preserveModification || update.modifierID == 0 || update.modified == null) {
            update.modifierID = userID;
            update.modified = today;
        }
        update.updaterID = userID;
        update.updated = time;
        return update;
    }

    /**
     * This copies every field, including the updater. LocalDate and Instant are immutable, so
     * sharing them with the source is harmless.
     */
    public void copyFields(Audit audit) {
        creatorID = audit.getCreatorID();
        created = audit.getCreated();
        modifierID = audit.getModifierID();
        modified = audit.getModified();
        updaterID = audit.getUpdaterID();
        updated = audit.getUpdated();
    }

    @Override
    public int getCreatorID() {
        return creatorID;
    }

    public void setCreatorID(Integer creatorID) {
        this.creatorID = creatorID != null ? creatorID : 0;
    }

    @Override
    public LocalDate getCreated() {
        return created;
    }

    public void setCreated(LocalDate created) {
        this.created = created;
    }

    @Override
    public int getModifierID() {
        return modifierID;
    }

    public void setModifierID(Integer modifierID) {
        this.modifierID = modifierID != null ? modifierID : 0;
    }

    @Override
    public LocalDate getModified() {
        return modified;
    }

    public void setModified(LocalDate modified) {
        this.modified = modified;
    }

    @Override
    public int getUpdaterID() {
        return updaterID;
    }

    /**
     * This setter takes an int, so unlike the other ID setters it cannot receive null.
     */
    public void setUpdaterID(int updaterID) {
        this.updaterID = updaterID;
    }

    @Override
    public Instant getUpdated() {
        return updated;
    }

    public void setUpdated(Instant updated) {
        this.updated = updated;
    }
}
