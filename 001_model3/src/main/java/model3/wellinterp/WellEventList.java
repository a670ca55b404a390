/*
 * Keeps the well events recorded for one well interpretation, filling in the table, audit, XML and
 * refresh details that the generic InterpList works with. Refresh reads the sample ID, event ID
 * and event type of each stored row for a well and interpretation into a RefreshKey. Its key
 * string is laid out like getRefreshKeyString's string for an in-memory event, so a row and an
 * event with the same sample, event and type give equal strings. checkExisting walks the current
 * items to reject a duplicate before an event is replaced.
 */
package model3.wellinterp;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.event.EventType;
import com.valdetix.model3.scheme.Confidence;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Set;

import model3.SBEvent;
import model3.SBdb;
import model3.Sample;
import model3.Well;
import model3.WellEvent;
import model3.WsWell;

import org.jdom2.Element;

import util.InvalidFieldException;
import util.SBException;

/**
 * Data model of the list of WellEvents associated with a Well interpretation.
 */
public class WellEventList extends InterpList<WellEvent> {

    /**
     * Hands the interpretation ID and observer to InterpList unchanged.
     */
    public WellEventList( int interpID, InterpListObserver observer ) {
        super( interpID, observer );
    }

    @Override
    public void load( Well well ) throws SQLException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    @Override
    public InterpEdit<WellEvent> add() {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    public WellEvent addEvent(
            Well target,
            Sample sample,
            SBEvent sbEvent,
            EventType type,
            Discipline discipline,
            String Analyst,
            String comment,
            String qualifier,
            String source,
            String company,
            Confidence conf,
            SBdb sbDatabase ) throws SBException, SQLException, InvalidFieldException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    public WellEvent updateEvent(
            WellEvent orig,
            WellEvent.Builder newEvent,
            int wellID,
            SBdb sbdb ) throws InvalidFieldException, SQLException, SBException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    /**
     * Check that newData does not duplicate any other event (same sample, event and type)
     *
     * @param oldData the event being replaced, skipped in the comparison
     * @param newData the new event data
     * @throws InvalidFieldException if an equal event already exists
     */
    private void checkExisting( WellEvent oldData, WellEvent.Builder newData ) throws InvalidFieldException {

        // A duplicate matches on all three of sample ID, event ID and type; matching on only one
        // or two of them is allowed.
        for ( WellEvent swc : getItems() ) {
            // Reference comparison, so a distinct object in the list with the same field values is
            // still checked and can be reported as a duplicate.
            if ( swc == oldData ) { // don't compare to old data... NOT simple equality check
                continue;
            }
            if ( swc.getSampID() == newData.getSample().getSampID()
                    && swc.getSbEvent().getEvID() == newData.getSBEvent().getEvID()
                    && swc.getCharType() == newData.getType() ) {
                throw new InvalidFieldException( "This event already exists" );
            }
            // The check runs after the duplicate test, so the first deeper item is still compared
            // before the scan stops; with new data at depth 120, an item at 130 is tested and then
            // ends the loop, while items at 120 never stop it.
            if ( swc.getSample().getDepth() > newData.getSample().getDepth() ) {
                // assume sorted by depth, so going any further will be too deep to be duplicate
                break;
            }
        }
    }

    @Override
    WellEvent copyToDatabase( WellEvent wsEvent, int wellID, SBdb db ) throws SQLException, SBException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    @Override
    public void insertStoredCopy( WellEvent toInsert, int toWell, SBdb sbdb ) throws SQLException, SBException,
            InvalidFieldException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    @Override
    public String getItemDescriptor() {
        return "event";
    }

    @Override
    String getAuditType() {
        return "WELLEVENT";
    }

    @Override
    String getTableName() {
        // This name goes through sbdb.DBTableName before it is placed in the refresh query.
        return "EVENTS";
    }

    @Override
    String getRefreshQueryString( SBdb sbdb, int wellID, int interpID ) {
        // The IDs are joined straight into the SQL text; wellID 7 and interpID 3 give "WHERE
        // well_id=7 AND interp_id=3". The updated column is selected but not read by
        // getRefreshKey.
        return "SELECT ev_id,samp_id,ev_type,updated " +
                " FROM " + sbdb.DBTableName( getTableName() ) +
                " WHERE well_id=" + wellID +
                " AND interp_id=" + interpID;
    }

    @Override
    RefreshKey<WellEvent> getRefreshKey( ResultSet rs ) throws SQLException {
        // Read once from the current row and captured by the anonymous key, so the key stays valid
        // after the ResultSet moves on.
        final int sampID = rs.getInt( "samp_id" );
        final int evID = rs.getInt( "ev_id" );
        // The stored text is turned back into an EventType, and its name() is what goes into the
        // key.
        final EventType type = EventType.getType( rs.getString( "ev_type" ) );

        return new RefreshKey<WellEvent>() {
            @Override
            public String getKey() {
                // Sample 12, event 45 and a type named T give "12,45,T".
                return sampID + "," + evID + "," + type.name();
            }

            @Override
            public boolean matches( WellEvent meas ) {
                // ev_type is not compared here; it is part of the key
                return ( meas.getSampID() == sampID && meas.getEvent().getEvID() == evID );
            }

            @Override
            public int getSampID() {
                return sampID;
            }

            @Override
            public Integer getDictID() {
                // Supplies the event ID, boxed, as the dictionary ID.
                return evID;
            }

            @Override
            public String getTypeString() {
                return type.name();
            }
        };
    }

    @Override
    String getRefreshKeyString( WellEvent t ) {
        // Must build the same "sample,event,type" layout as getKey so that strings for rows and
        // events can be matched.
        return t.getSampID() + "," + t.getEvent().getEvID() + "," + t.getTypeObj().name();
    }

    @Override
    WellEvent load( RefreshKey<WellEvent> refreshKey, WellEvent t, SBdb sbdb, Well well, int interpID )
            throws SQLException,
            SBException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    @Override
    WellEvent copyToWorkspace( WellEvent dbEvent, SBdb db, WsWell ws ) throws SQLException, SBException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    @Override
    int getDataType( WellEvent t ) {
        // Each event reports the same data type whatever its contents.
        return SBdb.DTEVENTS;
    }

    @Override
    String getXmlElementFilterName() {
        // Element name used to pick event entries out of the XML.
        return "WellEvent";
    }

    @Override
    WellEvent parseXmlItem( SBdb sbdb, WsWell ws, Element e, Set<Integer> dataTypes ) throws SQLException, SBException,
            ParseException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

}
