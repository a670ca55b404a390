package util.status;

import java.awt.Color;

/**
 * Storage status of a workspace object compared with its database copy. Each status is a distinct
 * colour, compared by identity and shown in the GUI.
 */
public interface SbugsStatus {

    /** Not yet evaluated. */
    Color UNKNOWN = new Color(192, 192, 192);
    /** Identical to the database copy. */
    Color STORED = new Color(0, 160, 0);
    /** No database copy. */
    Color NOTSTORED = new Color(220, 0, 0);
    /** A database copy exists and can be completed or updated from the other side. */
    Color PARTSTORED = new Color(255, 160, 0);
    /** The two copies differ irreconcilably. */
    Color CONFLICT = new Color(200, 0, 200);
    /** No data to compare. */
    Color NODATA = new Color(255, 255, 255);

    /**
     * One of the constants above. Callers compare by identity, so an equal new Color is not
     * recognised.
     */
    Color getStatus();

    String statusString();
}
