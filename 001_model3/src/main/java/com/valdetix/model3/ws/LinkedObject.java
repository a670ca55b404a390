package com.valdetix.model3.ws;

/**
 * This is needed when matching intersects with import - we can't simply flag this as a boolean because
 * there are two possible outcomes:
 * <ul>
 *     <li>when matching is completed before import
 *     <ul>
 *         <li>The object must be added to the database and then linked
 *     </ul>
 *     <li>when import is completed before matching
 *     <ul>
 *         <li>the object already exists in the database and should be linked to it.
 *     </ul>
 * </ul>
 * Additionally there is a third case that the workspace hasn't been imported
 */
public class LinkedObject<W, D> {

    private final W wsObject;
    private D dbObject;

    public LinkedObject(W wsObject) {
        this.wsObject = wsObject;
    }

    /**
     * Use when import finished first and the database object already exists.
     */
    public LinkedObject(W wsObject, D dbObject) {
        this.wsObject = wsObject;
        this.dbObject = dbObject;
    }

    public void setLink(D dbObject) {
        this.dbObject = dbObject;
    }

    public void unlink() {
        this.dbObject = null;
    }

    /**
     * Linked only when a database object is held, so a link set to null reads as unlinked, the
     * same as after unlink().
     */
    public boolean isLinked() {
        return dbObject != null;
    }

    public W ws() {
        return wsObject;
    }

    public D db() {
        return dbObject;
    }
}
