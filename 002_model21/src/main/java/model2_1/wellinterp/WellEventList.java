/*
 * Keeps the list of well events that belong to one interpretation, on top of the generic
 * InterpList. It supplies what the base class needs to talk to the EVENTS table: the audit type,
 * item descriptor, XML element filter name and refresh query. Each database row is identified by
 * its sample id, event id and event type, both in refresh keys built from result rows and in key
 * strings built from items already in the list. checkExisting rejects an edit that would duplicate
 * an existing event. It relies on the items being kept in depth order.
 */
package model2_1.wellinterp;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Set;

import model2_1.AgeConfidence;
import model2_1.SBEvent;
import model2_1.SBdb;
import model2_1.Sample;
import model2_1.Well;
import model2_1.WellEvent;
import model2_1.WsWell;
import model2_1.api.Discipline;

import org.jdom2.Element;

import util.InvalidFieldException;
import util.SBException;

public class WellEventList extends InterpList<WellEvent> {

    /**
     * Passes the interpretation id and observer to InterpList, which holds them for the list.
     */
    public WellEventList(int interpID, InterpListObserver observer) {
        super(interpID, observer);
    }

    @Override
    public void load(Well well) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public InterpEdit<WellEvent> add() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public WellEvent addEvent(Well well, Sample sample, SBEvent event, SBEvent.EventType eventType, Discipline discID, String analyst,
            String comment, String qualifier, String source, String company, AgeConfidence confidence, SBdb sbdb)
            throws SBException, SQLException, InvalidFieldException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public WellEvent updateEvent(WellEvent original, WellEvent.Builder builder, int wellID, SBdb sbdb)
            throws InvalidFieldException, SQLException, SBException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Throws InvalidFieldException if another item already has the builder's sample id, event id
     * and type. Items are compared by reference with original, so the item being edited never
     * clashes with itself. The scan stops at the first item deeper than the builder's sample. For
     * example, with a builder depth of 100 and items at 90, 100 and 110, the items at 90 and 100
     * are checked and the scan returns at 110.
     */
    private void checkExisting(WellEvent original, WellEvent.Builder builder) throws InvalidFieldException {
        for (WellEvent we : this.getItems()) {
            if (we == original) {
                continue;
            }
            if (we.getSampID() == builder.getSample().getSampID() && we.getSbEvent().getEvID() == builder.getSBEvent().getEvID() && we.getCharType() == builder.getType()) {
                throw new InvalidFieldException("This event already exists");
            } else if (we.getSample().getDepth() > builder.getSample().getDepth()) {
                // list is sorted by depth
                // no need to keep searching
                return;
            }
        }
    }

    @Override
    WellEvent copyToDatabase(WellEvent wsEvent, int wellID, SBdb db) throws SQLException, SBException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void insertStoredCopy(WellEvent item, int wellID, SBdb sbdb) throws SQLException, SBException, InvalidFieldException {
        throw new UnsupportedOperationException("Not supported yet.");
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
        return "EVENTS";
    }

    @Override
    String getRefreshQueryString(SBdb sbdb, int wellID, int interpID) {
        // Selects only the key columns and the updated column for one well and one interpretation;
        // getRefreshKey reads samp_id, ev_id and ev_type from each row.
        return "SELECT ev_id,samp_id,ev_type,updated  FROM " + sbdb.DBTableName(getTableName()) + " WHERE well_id=" + wellID + " AND interp_id=" + interpID;
    }

    @Override
    RefreshKey<WellEvent> getRefreshKey(ResultSet rs) throws SQLException {
        // The three columns are read once into final locals, so the returned key keeps its values
        // after the ResultSet moves on.
        final int sampID = rs.getInt("samp_id");
        final int evID = rs.getInt("ev_id");
        final SBEvent.EventType type = SBEvent.EventType.getType(rs.getString("ev_type"));

        return new RefreshKey<WellEvent>() {

            public String getKey() {
                // Gives the same "sample,event,TYPE" form as getRefreshKeyString. For example,
                // sample 12 with event 7 gives "12,7," followed by the type constant's name.
                return sampID + "," + evID + "," + type.name();
            }

            public boolean matches(WellEvent t) {
                // Matches on the sample id and event id only.
                return t.getSampID() == sampID && t.getEvent().getEvID() == evID;
            }

            public int getSampID() {
                return sampID;
            }

            public Integer getDictID() {
                return evID;
            }

            public String getTypeString() {
                return type.name();
            }

        };
    }

    @Override
    String getRefreshKeyString(WellEvent t) {
        // Builds the key from the item's sample, its event id and the name of its type object, in
        // the same order as getKey.
        return t.getSampID() + "," + t.getEvent().getEvID() + "," + t.getTypeObj().name();
    }

    @Override
    WellEvent load(RefreshKey<WellEvent> refreshKey, WellEvent t, SBdb sbdb, Well well, int interpID) throws SQLException, SBException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    WellEvent copyToWorkspace(WellEvent dbEvent, SBdb db, WsWell wsWell) throws SQLException, SBException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    int getDataType(WellEvent t) {
        return 16;
    }

    @Override
    String getXmlElementFilterName() {
        return "WellEvent";
    }

    @Override
    WellEvent parseXmlItem(SBdb sbdb, WsWell well, Element xml, Set<Integer> dataTypes) throws SQLException, SBException, ParseException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
