package util;

/** An object linked to its counterpart in another data model (workspace to database). */
public interface SbugsLink {

    /**
     * The counterpart of this object in the other data model.
     */
    SbugsLink getLink();
}
