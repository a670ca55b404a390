package model2_1;

import java.awt.Color;
import java.sql.SQLException;
import java.util.Observable;

import util.SBException;
import util.SortEntry;
import util.status.SbugsStatus;

/**
 * Abstract superclass for application data objects.
 *
 */
public abstract class SBugsDataObject extends Observable implements SortEntry, SbugsStatus {

    /**
     * Database this object belongs to; null is allowed.
     */
    SBdb sbdb;
    
    private Audit audit = new Audit();
    private Color status = UNKNOWN;

    
    abstract void copyAll(SBugsDataObject source);
    abstract void copyPrimitives(SBugsDataObject source);
    
    abstract void updateStatus();

    abstract void store();
    
    abstract void delete();
    
    /**
     * Data objects can be assigned to an analyst only while not
     * connected to a database; the analyst's user ID is recorded
     * in the audit record.
     * 
     * @param analyst
     * @throws SQLException
     * @throws SBException if the database is connected
     */
    void setAnalyst(Userdef analyst) throws SQLException, SBException {
        // An analyst can be assigned only when there is no database, or it is disconnected.
        if (sbdb != null && sbdb.isConnected())
            throw new SBException("Attempt to set analyst on connected database for scheme unit: " +
                     this);

        // Only the analyst's user ID goes into the audit record.
        audit.setAnalyst(analyst.getUsrID());
    }
    
}
