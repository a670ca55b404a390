/*
 * Abstract base for data objects that can be observed, sorted and asked for a status colour, which
 * starts as UNKNOWN. Subclasses supply copying, status update, store and delete.
 */
package model3;

import com.valdetix.model3.user.Userdef;

import java.awt.Color;
import java.sql.SQLException;
import java.util.Observable;

import util.SBException;
import util.SortEntry;
import util.status.SbugsStatus;

public abstract class SBugsDataObject extends Observable
    implements SortEntry, SbugsStatus {

    SBdb sbdb;  //present if object attached to db
    private Audit audit = new Audit();
    private Color status = UNKNOWN;

    abstract void copyAll(SBugsDataObject other);
    abstract void copyPrimitives(SBugsDataObject other);
    abstract void updateStatus();
    abstract void store();
    abstract void delete();


    void setAnalyst(Userdef analyst) throws SQLException, SBException {
        // The analyst may be set only while the object is detached: a connected database raises
        // SBException. Otherwise only the analyst's user ID is recorded in the audit.
        if(sbdb != null && sbdb.isConnected()) {
            throw new SBException(
                "Attempt to set analyst on connected database for scheme unit: " + this);
        }
        audit.setAnalyst(analyst.getUsrID());
    }
}
