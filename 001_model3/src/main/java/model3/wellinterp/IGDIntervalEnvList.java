/*
 * Keeps the environment intervals of one interpretation and turns adds, updates and boundary moves
 * into undoable edits. add and update first run checkOverlap against the held intervals, then
 * build an EnvEdit and apply it at once through doEdit, which calls redo. redo changes the
 * database and commits, then mirrors the change in the in-memory list and notifies the observer;
 * undo runs the same steps in reverse. updateBoundary finds the intervals whose top or base is the
 * moved sample and applies either one update or a grouped pair of EnvEdits, ordered by the
 * direction of the move. The refresh methods key each stored row by its top sample ID alone.
 */
package model3.wellinterp;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;
import java.util.Set;

import javax.swing.undo.UndoableEdit;

import model3.IGDIntervalEnv;
import model3.SBdb;
import model3.Sample;
import model3.Well;
import model3.WsWell;

import org.jdom2.Element;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SbugsCompoundEdit;

public class IGDIntervalEnvList extends InterpList<IGDIntervalEnv> {

    //////////////////////
    // public interface //
    //////////////////////
    
    public IGDIntervalEnvList(int interpID, InterpListObserver observer) {
        super(interpID, observer);
    }

    @Override
    public String getItemDescriptor() {
        return "environment interval";
    }

    @Override
    String getAuditType() {
        return "ENV";
    }

    @Override
    public void load(Well well) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public InterpEdit<IGDIntervalEnv> add() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    IGDIntervalEnv copyToDatabase(IGDIntervalEnv wsT, int wellID, SBdb db) throws SQLException, SBException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Checks the proposed top and base against every held interval with nothing excluded, so an
     * overlap throws before any edit exists; the returned edit has already been applied by doEdit.
     */
    public EnvEdit add(IGDIntervalEnv.Builder builder, int wellID,
            SBdb sbdb) throws InvalidFieldException, SQLException, SBException {
        // check overlap - throws an exception if top & base not set in builder
        // or they overlap with another env interval
        checkOverlap(null, builder.getTopSample(), builder.getBaseSample(), null);
        // create the undoable edit
        EnvEdit edit = new EnvEdit(wellID, null, builder, sbdb);
        // doEdit applies the edit now through redo; a wrapped SQLException is rethrown as itself,
        // while an SBException reaches the caller still wrapped in a RuntimeException.
        edit.doEdit();
        return edit;
    }
    
    /**
     * Differs from add only in passing original to checkOverlap, so the interval being replaced is
     * skipped; otherwise moving an interval's top by a few centimetres would be compared with its
     * own old extent.
     */
    public EnvEdit update(IGDIntervalEnv original, IGDIntervalEnv.Builder builder, int wellID,
            SBdb sbdb)
            throws SQLException, InvalidFieldException, SBException {
        checkOverlap(null, builder.getTopSample(), builder.getBaseSample(), original);
        EnvEdit edit = new EnvEdit(wellID, original, builder, sbdb);
        edit.doEdit();
        return edit;
    }
    
    /**
     * A boundary is being moved. This function is here to find the corresponding
     * Env interval for updating
     * @return 
     */
        public UndoableEdit updateBoundary(Sample oldSample, Sample newSample,
            int wellID, SBdb sbdb)
            throws SBException, SQLException, InvalidFieldException {
        
        // moveTop will hold the interval whose top is oldSample, which lies below the boundary,
        // and moveBase the one whose base is oldSample, which lies above it; larger depth means
        // deeper.
        IGDIntervalEnv moveTop = null;
        IGDIntervalEnv moveBase = null;
        
        for ( IGDIntervalEnv env
                : getItems() ) {
            // Samples are matched by reference, so oldSample must be the very instance the
            // intervals hold, not an equal copy.
            if ( env.getTopSample() == oldSample ) {
                moveTop = env;
                // continue skips the base test, so an interval whose top and base are both
                // oldSample is only ever taken as moveTop.
                continue;
            }
            if ( env.getBaseSample() == oldSample ) {
                moveBase = env;
            }
            // Stops once both sides are found; before that, a later match on the same side
            // overwrites an earlier one.
            if ( moveTop != null && moveBase != null ) {
                break;
            }
        }

        // No interval touches oldSample: a message is printed and null is returned, so callers
        // must cope with a null edit.
        if ( moveTop == null && moveBase == null ) {
            // Programming error
            System.out.println("Cannot find env interval to update");
            return null;
        }

        // If we are only altering one of the boundaries, it may be that we
        // change one of these but the other one is null
        //
        UndoableEdit edit;
        // Exactly one side found, e.g. the boundary is the top of the shallowest interval or the
        // base of the deepest, so a single update runs with its own overlap check.
        if ( moveTop == null ^ moveBase == null ) {
            // XOR only true if one but not both are null
            if ( moveTop != null ) {
                edit = update(moveTop, IGDIntervalEnv.Builder.copyOf(
                        moveTop, newSample, moveTop.getBaseSample()),
                        wellID, sbdb);
            } else {
                // moveBase != null
                edit = update(moveBase, IGDIntervalEnv.Builder.copyOf(
                        moveBase, moveBase.getTopSample(), newSample),
                        wellID, sbdb);
            }
        } else {
            // Both sides found: the two EnvEdits are built directly rather than through update, so
            // checkOverlap is not run for them, and they are grouped to undo and redo together;
            // e.g. intervals 100–200 and 200–300 with the boundary moved to 150 become 100–150 and
            // 150–300.
            SbugsCompoundEdit compoundEdit = new SbugsCompoundEdit("Update env boundary");
            edit = compoundEdit;

            // A positive difference means the boundary moves deeper; equal depths count as upward
            // and take the else branch.
            boolean moveDown = newSample.getDepth() - oldSample.getDepth() > 0;

            // Moving down shrinks the lower interval, so the new depth may not pass its base; e.g.
            // a lower interval 200–300 with the boundary moved to 350 is rejected before any edit
            // is added.
            if ( moveDown ) {
                // First move the top and the base down, but check that
                // the new top isn't below the base first
                if ( newSample.getDepth() > moveTop.getBaseSample().getDepth() ) {
                    throw new InvalidFieldException("New top is below base");
                }
                compoundEdit.addEdit( new EnvEdit(
                        wellID, moveTop, 
                        IGDIntervalEnv.Builder.copyOf(
                        moveTop, newSample, moveTop.getBaseSample()), sbdb) );
                compoundEdit.addEdit(new EnvEdit(
                        wellID, moveBase, 
                    IGDIntervalEnv.Builder.copyOf(
                        moveBase, moveBase.getTopSample(), newSample), sbdb));
            } else {
                // First move the base and the top down, but check that
                // the new base isn't above the top first
                if ( newSample.getDepth() < moveBase.getTopSample().getDepth() ) {
                    // Moving up shrinks the upper interval; e.g. an upper interval 100–200 with
                    // the boundary moved to 50 lands above its top and is rejected.
                    throw new InvalidFieldException("New base is above top");
                }
                compoundEdit.addEdit( new EnvEdit(
                        wellID, moveBase, 
                IGDIntervalEnv.Builder.copyOf(
                        moveBase, moveBase.getTopSample(), newSample), sbdb) );
                compoundEdit.addEdit(new EnvEdit(
                        wellID, moveTop, 
                IGDIntervalEnv.Builder.copyOf(
                            moveTop, newSample, moveTop.getBaseSample()), sbdb));
            }
            // EnvEdit's constructor only stores its arguments, so neither interval reaches the
            // database or the list before this call, and a failed depth check above leaves both
            // unchanged.
            compoundEdit.doEdits();
        }
        return edit;
    }

    //////////////////////////////////////////
    // Implement interface from interp list //
    //////////////////////////////////////////
    @Override
    String getRefreshQueryString(SBdb sbdb, int wellID, int interpID) {
        // Selects top_id and updated for every stored row of this interpretation and well; both
        // IDs are concatenated into the SQL text, and the table name is resolved through
        // sbdb.DBTableName.
        return "SELECT top_id,updated FROM " + sbdb.DBTableName("IGD_ENV")
                + " WHERE interp_id=" + interpID + " AND well_id=" + wellID;
    }

    @Override
    RefreshKey<IGDIntervalEnv> getRefreshKey(ResultSet rs)
            throws SQLException {
        // primary key for the interval
        final int sampID = rs.getInt("top_id");
        // The key is the top sample ID alone, e.g. top_id 42 gives the key "42", and matches
        // accepts any held item whose getTopID is 42.
        return new RefreshKey<IGDIntervalEnv>() {

            @Override
            public String getKey() {
                return "" + sampID; //  topID 
            }

            @Override
            public boolean matches(IGDIntervalEnv e) {
                return e.getTopID() == sampID;
            }

            @Override
            public int getSampID() {
                return sampID;
            }
        };
    }

    @Override
    String getRefreshKeyString(IGDIntervalEnv e) {
        // Yields the same string as the RefreshKey's getKey for an item with that top ID, e.g.
        // "42".
        return "" + e.getTopID();
    }

    @Override
    IGDIntervalEnv load(RefreshKey<IGDIntervalEnv> refreshKey,
            IGDIntervalEnv e, SBdb sbdb, Well well,
            int interpID) throws SQLException, SBException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    IGDIntervalEnv copyToWorkspace(IGDIntervalEnv env, SBdb db,
            WsWell wsWell) throws SQLException, SBException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void insertStoredCopy(IGDIntervalEnv itemToCopy, int wellID,
            SBdb sbdb) throws SQLException, SBException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    int getDataType(IGDIntervalEnv t) {
        // Every item reports the same data type whatever the argument.
        return SBdb.DTENV;
    }

    @Override
    String getTableName() {
        // Bare table name; getRefreshQueryString passes the same name through sbdb.DBTableName.
        return "IGD_ENV";
    }
    
    @Override
    String getXmlElementFilterName() {
        return "EnvironmentInterval";
    }

    @Override
    IGDIntervalEnv parseXmlItem(SBdb sbdb, WsWell well, Element xml,
            Set<Integer> dataTypes)
            throws SQLException, SBException, ParseException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    //////////////////////
    // Public functions //
    //////////////////////
    
    /**
     * Check this intervalDepth with all other zone intervals in this IGD
     * to ensure there is no overlap.
     *
     * @param zones
     * @param topSample - top sample to be used for the proposed new interval
     * @param baseSample - base sample to be used for the proposed new interval
     * @param original - can be null. Used when updating intervals, the original
     *  being updated
     * @throws InvalidFieldException
     */
    public void checkOverlap(List<IGDIntervalEnv> zones,
            Sample topSample, Sample baseSample, IGDIntervalEnv original) throws InvalidFieldException {
        {
            // Depths are read in metres and scaled to whole centimetres with truncation, e.g.
            // 12.345 m becomes 1234, so two depths in the same centimetre compare equal.
            int nzTD = (int) (topSample.getDepth('M') * 100d);
            int nzBD = (int) (baseSample.getDepth('M') * 100d);
            // A null list means every interval this list holds; both callers in this file pass
            // null.
            if (zones == null) {
                zones = this.getItems();
            }
            for ( IGDIntervalEnv compareWith : zones ) {
                // Reference comparison skips the interval being replaced; a null original skips
                // nothing.
                if (compareWith != original) {
                    int cTD = (int) (compareWith.getTopSample().getDepth('M') * 100d);
                    int cBD = (int) (compareWith.getBaseSample().getDepth('M') * 100d);
                    try {
                        // SB.checkOverlap signals a clash by throwing SBException, which is
                        // rewrapped as InvalidFieldException naming the clashing interval, so the
                        // loop stops at the first clash.
                        SB.checkOverlap(nzTD, nzBD, cTD, cBD, true);
                    } catch (SBException sbe) {
                        throw new InvalidFieldException("Error inserting palaeoenvironment: "
                                + sbe.getMessage() + " "
                                + (compareWith.toString()));
                    }
                }
            }
        }
    }
    
    //////////////////////////////////
    // Static methods               //
    /////////////////////////////////
    private static String initEnvEditPresentationName(IGDIntervalEnv originalEnv, IGDIntervalEnv.Builder builder) {
        String s;
        // The label follows from which arguments are present: original alone gives delete, a
        // builder alone or both null gives new, and both give update.
        if (null == originalEnv || null == builder) {
            if ( originalEnv != null ) {
                s = "delete environment";
            } else {
            s = "new environment";
            }
        } else {
            s = "update environment";
        }
        return s;
    }

    //////////////////////////////////
    // Inner classes                //
    /////////////////////////////////
    public class EnvEdit extends InterpEdit< IGDIntervalEnv > {

        /**
         * Interval replaced or deleted by this edit; null for an add.
         */
        final IGDIntervalEnv originalEnv;
        final int wellID;
        /**
         * The builder is kept as passed to the constructor, not copied.
         */
        IGDIntervalEnv.Builder builder;
        /**
         * Replacement interval that redo inserts and undo deletes; every step touching it is
         * skipped while it is null, and getItem returns it.
         */
        IGDIntervalEnv newEnv;
        final SBdb sbdb;

        /**
         *
         * @param wellID - well id
         * @param originalEnv - Original env interval to be updated, deleted or null
         * @param builder - builder for the new env, or null when deleting
         * @param sbdb - database connection
         */
        private EnvEdit(int wellID, IGDIntervalEnv originalEnv,
                IGDIntervalEnv.Builder builder,
                SBdb sbdb) {
            super(initEnvEditPresentationName(originalEnv, builder));
            this.originalEnv = originalEnv;
            this.builder = builder;
            this.wellID = wellID;
            this.sbdb = sbdb;
        }

        @Override
        public void undo() {
            // Database steps first, committed together; the in-memory list is changed only after a
            // successful commit, so a failure rolls back and leaves the list as it was.
            try {
                if (newEnv != null) {
                    deleteActionDB(newEnv);
                }
                if (null != originalEnv) {
                    insertActionDB(originalEnv);
                }
                sbdb.commit();
            } catch (SQLException | SBException e) {
                sbdb.doRollback();
                // Checked exceptions are wrapped because undo declares none; doEdit unwraps the
                // SQLException case.
                throw new RuntimeException("Error undoing environment edit", e);
            }

            if (newEnv != null) {
                deleteActionModel(newEnv);
            }

            if (null != originalEnv) {
                insertActionModel(originalEnv);
            }
            // The observer is told about the interval that is present again, or the removed new
            // one when an add is undone.
            notifyObserver( originalEnv != null ? originalEnv : newEnv );
            // Reached only after both stores are restored; an exception above skips it.
            super.undo();
        }
        
        @Override
        public void redo() {
            try {
                if (originalEnv != null) {
                    deleteActionDB(originalEnv);
                }
                // insertActionDB runs only when buildNewEnv returns false and newEnv is already
                // set, e.g. on a redo following an undo; when it returns true no insert is made
                // here.
                boolean built = buildNewEnv();
                if ( !built && newEnv != null) {
                        insertActionDB(newEnv);
                }
                sbdb.commit();
            } catch (SQLException | SBException e) {
                sbdb.doRollback();
                throw new RuntimeException("Error redoing environment edit", e);
            }

            if (originalEnv != null) {
                deleteActionModel(originalEnv);
            }

            if (newEnv != null) {
                insertActionModel(newEnv);
            }
            // Reports the new interval, or the removed original when the edit is a delete.
            notifyObserver( newEnv != null ? newEnv : originalEnv );
            super.redo();
        }

        private boolean buildNewEnv() throws SQLException, SBException {
            //TODO implement
            throw new UnsupportedOperationException("Not supported yet.");
        }

        // Database action (insertion) undoing and redoing (1)
        private void insertActionDB(IGDIntervalEnv env)
                throws SQLException, SBException {
            //TODO implement
            throw new UnsupportedOperationException("Not supported yet.");
        }

        // Memory model action (insertion) undoing and redoing (2)
        private void insertActionModel(IGDIntervalEnv env)  {
            insert( env );
        }

        // Database action (deletion) undoing and redoing (3)
        private void deleteActionDB(IGDIntervalEnv env) throws SQLException {
                //TODO implement
                throw new UnsupportedOperationException("Not supported yet.");
        }

        // Memory model action (deletion) undoing and redoing (4)
        private void deleteActionModel(IGDIntervalEnv env) {
            remove( env );
        }

        /**
         * Used for the first application; rethrowing the SQLException cause lets add and update
         * declare SQLException instead of leaking a RuntimeException.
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
        public IGDIntervalEnv getItem() {
            return newEnv;
        }

        @Override
        public IGDIntervalEnv getNotifier() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }   
    
}
