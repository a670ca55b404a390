/*
 * Holds the zone intervals of one interpretation for one IGD type (lithostratigraphy,
 * chronostratigraphy or biozone) and turns boundary moves into undoable edits. The igdType fixed
 * at construction selects the table, the item descriptor and the data type, and filters the
 * refresh query. updateBoundary gathers, for each hierarchy level, the zones whose top or base is
 * the moved sample, and adds single updates or paired ZoneEdits to one compound edit. ZoneEdit
 * changes the database, commits, then mirrors the change in the held list and notifies the
 * observer; undo runs the reverse. getAgeLimit derives the youngest or oldest age reached by the
 * zones of a scheme.
 */
package model3.wellinterp;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Set;

import javax.swing.undo.UndoableEdit;

import model3.IGDInterval;
import model3.IGDIntervalZone;
import model3.IGDScheme;
import model3.IGDUnit;
import model3.SBdb;
import model3.Sample;
import model3.Well;
import model3.WsWell;

import org.jdom2.Element;

import util.InvalidFieldException;
import util.SBException;
import util.SbugsCompoundEdit;

public class IGDIntervalZoneList extends InterpList<IGDIntervalZone> {

    ////////////////////////
    // Member variables   //
    ////////////////////////
    private final  int igdType;


    //////////////////////
    // public interface //
    //////////////////////

    public IGDIntervalZoneList(int interpID, InterpListObserver observer, int igdType) {
        super(interpID, observer);
        this.igdType = igdType;
    }
    
    private boolean isLithostrat() {
        return igdType == IGDInterval.IGD_LITHOSTRAT;
    }

    @Override
    public void load(Well well) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public InterpEdit<IGDIntervalZone> add() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    IGDIntervalZone copyToDatabase(IGDIntervalZone wsT, int wellID,
            SBdb db) throws SQLException, SBException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public void insertStoredCopy(IGDIntervalZone itemToCopy, int wellID,
            SBdb sbdb) throws SQLException, SBException, InvalidFieldException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public String getItemDescriptor() {
            // An unknown type trips the assertion when assertions are enabled and otherwise falls
            // back to "zone".
            switch (igdType) {
            case IGDInterval.IGD_LITHOSTRAT: return "lithostratigraphy zone";
            case IGDInterval.IGD_CHRONOSTRAT: return "chronostratigraphy zone";
            case IGDInterval.IGD_BIOZONE: return "biozone";
            default:
                assert(false);
                return "zone";
        }
    }

    @Override
    String getAuditType() {
        return "IGDINTERVAL";
    }
        
    ///////////////////////////////////////
    // Specialised for model 2.1         //
    ///////////////////////////////////////
    @Override
    String getTableName() {
        // Lithostratigraphy zones use IGD_LSTRAT; chronostratigraphy zones and biozones share IGD,
        // which is why the refresh query also filters on igd_type.
        return isLithostrat() ? "IGD_LSTRAT" : "IGD";
    }

    /////////////////////////////////////////////
    // Implement interface used by interp list //
    /////////////////////////////////////////////

    @Override
    String getRefreshQueryString(SBdb sbdb, int wellID,
            int interpID) {
        // Returns the three key columns that getRefreshKey reads, for rows of this type,
        // interpretation and well only.
        return "SELECT top_id,sch_id,hier,updated FROM " 
                + sbdb.DBTableName(getTableName())
                + " WHERE igd_type=" + igdType
                + " AND interp_id=" + interpID
                + " AND well_id=" + wellID;
    }

    @Override
    RefreshKey<IGDIntervalZone> getRefreshKey(ResultSet rs)
            throws SQLException {
        // the three primary key fields
        final int topID = rs.getInt("top_id");
        final int schID = rs.getInt("sch_id");
        final int hier = rs.getInt("hier");
        // A row is identified by top sample, scheme and hierarchy level together, e.g. top 42,
        // scheme 7, level 2 gives the key "42|7|2", and matches compares all three with the item.
        return new RefreshKey<IGDIntervalZone>() {

            @Override
            public String getKey() {
                return topID + "|" + schID + "|" + hier;
            }

            @Override
            public boolean matches(IGDIntervalZone t) {
                return t.getTopID() == topID && t.getSchID() == schID && t.getHier() == hier;
            }

            @Override
            public int getSampID() {
                return topID;
            }

            @Override
            public Integer getDictID() {
                return schID;
            }
            
            @Override
            public int getHier(){
                return hier;
            }
        };
    }

    @Override
    String getRefreshKeyString(IGDIntervalZone t) {
        // Same "top|scheme|hier" format as getKey, e.g. "42|7|2", so both strings agree for the
        // same zone.
        return t.getTopID() + "|" + t.getSchID() + "|" +t.getHier();
    }


    @Override
    IGDIntervalZone load(RefreshKey<IGDIntervalZone> refreshKey,
            IGDIntervalZone t, SBdb sbdb, Well well,
            int interpID) throws SQLException, SBException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    IGDIntervalZone copyToWorkspace(IGDIntervalZone dbZone, SBdb db,
            WsWell wsWell) throws SQLException, SBException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    int getDataType(IGDIntervalZone t) {
        try {
            // An SBException here means igdType2dType rejects the type fixed at construction; it
            // becomes an IllegalStateException because this override declares no checked
            // exceptions.
            return IGDInterval.igdType2dType(igdType);
        } catch (SBException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    String getXmlElementFilterName() {
        return "IGDInterval";

    }

    @Override
    IGDIntervalZone parseXmlItem(SBdb sbdb, WsWell well, Element xml,
            Set<Integer> dataTypes)
            throws SQLException, SBException, ParseException {
        //TODO Implement
        throw new UnsupportedOperationException("Not supported yet.");
    }

    
    //////////////////////
    // Public methods   //
    //////////////////////

    public double getAgeLimit(IGDScheme scheme, boolean minAge) throws SBException, SQLException {
        // -1 marks "no age yet", so any found age replaces it; it is returned unchanged when no
        // zone of the scheme resolves to a unit.
        double age = -1d;
        for ( IGDIntervalZone zone
                : getItems(scheme.getID()) ) {
            int unitID;
            // For the oldest age the lower zone's unit is used when its ID is above 0, else the
            // upper zone's; for the youngest age the upper zone's unit is used.
            if ( ! minAge && zone.getLowZone() > 0 ) {
                unitID = zone.getLowZone();
            } else {
                unitID = zone.getUppZone();
            }
            // Zones whose unit ID is not found in the scheme are skipped.
            IGDUnit unit = scheme.findUnit(unitID);
            if ( unit != null ) {
                // minAge keeps the smallest getUage over all zones, otherwise the largest getLage;
                // e.g. units aged 5–10 and 8–20 give 5 for minAge and 20 otherwise.
                if ( minAge ) {
                    if (age < 0d || unit.getUage() < age) {
                        age = unit.getUage();
                    }
                } else {
                    if (age < 0d || unit.getLage() > age) {
                        age = unit.getLage();
                    }
                }
            }
        }
        return age;
    }

    /**
     * A boundary is being moved. This function is here to find the corresponding
     * Zone interval for updating
     * @return 
     */
    public UndoableEdit updateBoundary(Sample oldSample, Sample newSample,
            int wellID, int schID, SBdb sbdb) 
            throws InvalidFieldException, SBException, SQLException {

        // Computed before the search because the selection below depends on direction; equal
        // depths count as upward.
        boolean moveDown = newSample.getDepth() - oldSample.getDepth() > 0;

        // One slot per hierarchy level, indexed by getHier()-1, so hier must run from 1 to
        // getNHier(igdType, true); a later match at the same level overwrites an earlier one.
        IGDIntervalZone[] moveTops = new IGDIntervalZone[IGDIntervalZone.getNHier(igdType, true)];
        IGDIntervalZone[] moveBases = new IGDIntervalZone[IGDIntervalZone.getNHier(igdType, true)];;
        for ( IGDIntervalZone zone
                : getItems(schID) ) {
            // Samples are matched by reference; a zone whose top is oldSample is taken only if its
            // base stays below the new depth, e.g. zone 200–300 with the boundary moved to 350 is
            // skipped, and a zero-thickness zone only when moving up.
            if ( zone.getTopSample() == oldSample 
                    && ( zone.getTopSample() != zone.getBaseSample() || ! moveDown )
                    && zone.getBaseSample().getDepth() > newSample.getDepth() ) {
                moveTops[zone.getHier()-1] = zone;
            }
            // Mirror rule for bases: the zone's top must stay above the new depth, and a
            // zero-thickness zone is taken only when moving down, so such a zone lands in at most
            // one of the two arrays.
            if ( zone.getBaseSample() == oldSample
                    && ( zone.getTopSample() != zone.getBaseSample() || moveDown )
                    && zone.getTopSample().getDepth() < newSample.getDepth() ) {
                moveBases[zone.getHier()-1] = zone;
            }
        }
        
        // Outer edit collecting one entry for each level that has something to move.
        SbugsCompoundEdit edit = new SbugsCompoundEdit("Update interval boundary");

            try {
            // Update the edit
            for (int i = 0; i < moveTops.length; ++i) {
                IGDIntervalZone moveTop = moveTops[i];
                IGDIntervalZone moveBase = moveBases[i];
                // Levels with neither side found are skipped.
                if (moveTop != null || moveBase != null) {
                    // One side only at this level, e.g. the boundary is the top of the shallowest
                    // zone: the change goes through update and its result is added to the outer
                    // edit.
                    if (moveTop == null ^ moveBase == null) {
                        // XOR only true if one but not both are null
                        if (moveTop != null) {
                            edit.addEdit(update(moveTop, IGDIntervalZone.Builder.copyOf(
                                    moveTop, newSample, moveTop.getBaseSample()), 
                                    wellID, sbdb));
                        } else {
                            // moveBase != null
                            edit.addEdit(update(moveBase, IGDIntervalZone.Builder.copyOf(
                                    moveBase, moveBase.getTopSample(), newSample), 
                                    wellID, sbdb));
                        }
                    } else {
                        // Both sides at this level: the two ZoneEdits are created directly rather
                        // than through update and grouped so the pair undoes and redoes as one.
                        SbugsCompoundEdit innerEdit = new SbugsCompoundEdit("Update interval boundary");

                        // Moving down shrinks the lower zone, e.g. a lower zone 200–300 with the
                        // boundary moved to 350 fails this check before either edit is added.
                        if (moveDown) {
                            // First, move the top and the base down, but check that
                            // the new top isn't below the base first
                            if (newSample.getDepth() > moveTop.getBaseSample().getDepth()) {
                                throw new InvalidFieldException("New top is below base");
                            }
                            innerEdit.addEdit(new ZoneEdit(wellID, moveTop, IGDIntervalZone.Builder.copyOf(
                                    moveTop, newSample, moveTop.getBaseSample()), sbdb));
                            innerEdit.addEdit(new ZoneEdit(wellID, moveBase, IGDIntervalZone.Builder.copyOf(
                                    moveBase, moveBase.getTopSample(), newSample), sbdb));
                        } else {
                            // First move the base and the top down, but check that
                            // the new base isn't above the top first
                            if (newSample.getDepth() < moveBase.getTopSample().getDepth()) {
                                // Moving up shrinks the upper zone, e.g. an upper zone 100–200
                                // with the boundary moved to 50 is rejected.
                                throw new InvalidFieldException("New base is above top");
                            }
                            innerEdit.addEdit(new ZoneEdit(wellID, moveBase, IGDIntervalZone.Builder.copyOf(
                                    moveBase, moveBase.getTopSample(), newSample), sbdb));
                            innerEdit.addEdit(new ZoneEdit(wellID, moveTop, IGDIntervalZone.Builder.copyOf(
                                    moveTop, newSample, moveTop.getBaseSample()), sbdb));
                        }
                        // ZoneEdit's constructor only stores its arguments, so this pair touches
                        // nothing before this call, which comes after both depth checks passed.
                        innerEdit.doEdits();
                        edit.addEdit(innerEdit);
                    }
                }
            }
        } catch (InvalidFieldException | SBException | SQLException e) {
            // On failure the outer edit is undone only when its canRedo reports true; the caught
            // exception is then rethrown unchanged.
            if (edit.canRedo()) {
                edit.undo();
            }
            throw e;
        }
        // Closes the compound edit once every level is handled; an exception above skips this.
        edit.end();

        return edit;
    }

    /**
     * Update
     *
     * @param original
     * @param builder - builder returned from the editing forms
     * @param wellID
     * @param sbdb
     * @return
     * @throws SQLException
     * @throws InvalidFieldException
     */
    private ZoneEdit update(IGDIntervalZone original, IGDIntervalZone.Builder builder, int wellID,
            SBdb sbdb) throws SQLException, InvalidFieldException, SBException {
        
        //TODO Implement this
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    /**
     * Check the interval depth to ensure it isn't overlapping another interval
     *
     * @param builder
     * @param original
     * @param checkBoundaries - if true then both boundaries of the interval
     * will be checked against others (Boundaries have priority over intervals)
     * @throws InvalidFieldException if any of the depths contained in this zone
     * overlap another zone within this IGD
     */
    private void checkOverlap(IGDIntervalZone.Builder builder, IGDIntervalZone original,
            boolean checkBoundaries) // not checking boundaries means we only check interval
            throws  InvalidFieldException, SBException, SQLException {
        //TODO implement
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    
    //////////////////////////////////
    // Static methods               //
    /////////////////////////////////
    private static String initZoneEditPresentationName(IGDIntervalZone originalZone, IGDIntervalZone.Builder builder) {
        String s;
        // The label follows from which arguments are present: original alone gives delete, a
        // builder alone or both null gives new, and both give update.
        if (null == originalZone || null == builder) {
            if ( originalZone != null ) {
                s = "delete interval";
            } else {
            s = "new interval";
            }
        } else {
            s = "update interval";
        }
        return s;
    }

    //////////////////////////////////
    // Inner classes                //
    /////////////////////////////////
    public class ZoneEdit extends InterpEdit<IGDIntervalZone> {

        /**
         * Zone replaced or deleted by this edit; null for an add.
         */
        final IGDIntervalZone originalZone;
        final int wellID;
        IGDIntervalZone.Builder builder;
        /**
         * Replacement zone that redo inserts and undo deletes; every step touching it is skipped
         * while it is null.
         */
        IGDIntervalZone newZone;
        final SBdb sbdb;


        /**
         *
         * @param wellID - well id
         * @param originalZone - Original zone interval to be updated, deleted or null.
         * @param builder - builder for the new zone, or null when deleting
         * @param sbdb - database connection
         *
         */
        private ZoneEdit(int wellID, IGDIntervalZone originalZone,
                IGDIntervalZone.Builder builder,
                SBdb sbdb) {
            super(initZoneEditPresentationName(originalZone, builder));
            this.originalZone = originalZone;
            this.builder = builder;
            this.wellID = wellID;
            this.sbdb = sbdb;
        }

        @Override
        public void undo() {
            // Unlike EnvEdit, the list changes sit inside the try after the commit, so an
            // SBException from insertActionModel also triggers doRollback and is wrapped like a
            // database error.
            try {
                if (newZone != null) {
                    deleteActionDB(newZone);
                }
                if (null != originalZone) {
                    insertActionDB(originalZone);
                }
                sbdb.commit();
                if (newZone != null) {
                    deleteActionModel(newZone);
                }
                if (null != originalZone) {
                    insertActionModel(originalZone);
                }
            } catch (SQLException | SBException e) {
                sbdb.doRollback();
                e.printStackTrace();
                throw new RuntimeException("Error undoing interval edit", e);
            }
            // Reports the zone that is present again, or the removed new one when an add is
            // undone.
            notifyObserver( originalZone != null ? originalZone : newZone );
            super.undo();
        }
        
        @Override
        public void redo() {
            try {
                if (originalZone != null) {
                    deleteActionDB(originalZone);
                }
                // insertActionDB runs only when buildNewZone returns false and newZone is already
                // set, e.g. on a redo after an undo.
                boolean built = buildNewZone();
                if ( !built && newZone != null) {
                        insertActionDB(newZone);
                }
                sbdb.commit();
                if (originalZone != null) {
                    deleteActionModel(originalZone);
                }
                if (newZone != null) {
                    insertActionModel(newZone);
                }
                
            } catch (SQLException | SBException e) {
                sbdb.doRollback();
                e.printStackTrace();
                throw new RuntimeException("Error redoing interval edit", e);
            }
            // Reports the new zone, or the removed original when the edit is a delete.
            notifyObserver( newZone != null ? newZone : originalZone );
            super.redo();
        }

        private boolean buildNewZone() throws SQLException, SBException {
            //TODO implement
            throw new UnsupportedOperationException("Not supported yet.");
        }

        // Database action (insertion) undoing and redoing (1)
        private void insertActionDB(IGDIntervalZone zone)
                throws SQLException, SBException {
            //TODO implement
            throw new UnsupportedOperationException("Not supported yet.");
        }

        // Memory model action (insertion) undoing and redoing (2)
        private void insertActionModel(IGDIntervalZone zone) throws SBException {
            insert( zone );
        }

        // Database action (deletion) undoing and redoing (3)
        private void deleteActionDB(IGDIntervalZone zone) throws SQLException, SBException {
            // The zone deletes its own rows using this edit's wellID and the interpID in scope;
            // the third argument is passed as null.
            zone.delete(wellID, interpID, null);
        }

        // Memory model action (deletion) undoing and redoing (4)
        private void deleteActionModel(IGDIntervalZone zone) {
            remove( zone );
        }

        /**
         * Rethrowing the SQLException cause lets callers declare SQLException; other failures stay
         * RuntimeExceptions.
         */
        public void doEdit()  throws SQLException  {
            try {
                redo();
            } catch (RuntimeException e) {
                if (e.getCause() != null && e.getCause() instanceof SQLException)
                    throw (SQLException)e.getCause();
                else
                    throw e;
            }
        }

        @Override
        public IGDIntervalZone getItem() {
            return newZone;
        }

        @Override
        public IGDIntervalZone getNotifier() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
    
}
