package model3.wellinterp;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Set;

import model3.Audit;
import model3.IGDScheme;
import model3.SBdb;
import model3.SQPick;
import model3.SQPick.Builder;
import model3.Surface;
import model3.Well;
import model3.WsWell;

import org.jdom2.Element;

import util.InvalidFieldException;
import util.SBException;

public class SQPickList extends InterpList<SQPick> {

    public SQPickList(int interpID, InterpListObserver observer) {
        super(interpID, observer);
    }
    
    @Override
    public void load(Well well) throws SQLException {
        SBdb sbdb = super.initLoad(well); // fails if picks are already loaded
        String sql = "SELECT samp_id,sch_id,p.surface_id,inf,bnd,qualifier,observed,"+Audit.sqlFieldString("p");
        sql += " FROM "+sbdb.DBTableName(getTableName())+" p, "+sbdb.DBTableName("SURFACE")+" s ";
        sql += " WHERE interp_id="+interpID+" AND well_id="+well.getWellID();
        sql += " AND s.surface_id=p.surface_id";
        sql = sbdb.modQuery(sql);
        // get a series of samp_id,surface_id's corresponding to all picks for this well
        try (Statement stmt = sbdb.getDatabase().createStatement();) {
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next()) {
                int sampID = rs.getInt("samp_id");
                int schID = rs.getInt("sch_id");
                IGDScheme scheme = sbdb.getIGDScheme(schID);
                int surfaceID = rs.getInt("surface_id");
                Surface surface = scheme.getSurface(surfaceID);
                String inf = rs.getString("inf");
                int bnd = rs.getInt("bnd");
                String strg = rs.getString("qualifier");
                boolean questionable = false;
                // Any qualifier other than "?" is ignored and the pick stays unquestioned.
                if (strg != null && strg.length() > 0)
                    // question mark is the only legal qualifier for surface pick
                    if (strg.equals("?")) questionable=true;
                String obsString = rs.getString("observed");
                // A missing observed flag counts as observed; only "N" marks a pick unobserved.
                boolean observed = obsString == null || !obsString.equals("N");
                SQPick pick;
                // Rows whose surface cannot be found in the scheme are skipped with a message
                // rather than failing the whole load.
                if (surface != null) {
                    SQPick.Builder builder = 
                        new SQPick.Builder(sbdb, surface, well.getSample(sampID), bnd)
                        .informalName(inf).questionable(questionable).observed(observed)
                        .audit(new Audit(rs, "p"));
                    pick = builder.build();
                    this.insert(pick);
                }
                else System.out.println("Unable to load pick with null surface, sample: "+sampID+" surface: "+surfaceID);
            }
        }
    }
    
    @Override
    public InterpEdit<SQPick> add() {
        // Picks are added through add(well, builder, sbdb) instead, since a pick needs a surface
        // and sample.
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    /** add a new pick to the collection, optionally also to the database.
     * Check that a surface doesn't already exist at that stratigraphic height
     * @param builder build 
     */
    public SQPick add(Well well, SQPick.Builder builder, SBdb sbdb) throws InvalidFieldException, SQLException, SBException {
        checkBuilderSample(null, builder);
        // check here that the surface is not defined on another sample in the database
        // TODO: to implement
        SQPick pick;
        // With a connected database the pick is built with the well and interp IDs; otherwise it
        // is a workspace pick.
        if (sbdb != null && sbdb.isConnected())
            pick = builder.build(well.getWellID(), interpID);
        else 
            pick = builder.build();
        insert(pick);
        return pick;
    }

    /** updates a surface pic, returning an edit that can be undone.
     * @param original surface pick to change. If null, inserts the one in the builder
     * @param builder if null, deletes the surface pick
     * @throws InvalidFieldException
     * @throws SQLException 
     * @return an edit that can be undone
     */
    public InterpEdit<SQPick> update(SQPick original, int wellID, SQPick.Builder builder, SBdb sbdb)
        throws InvalidFieldException, SQLException
    {
        checkBuilderSample(original, builder);
        SQPickEdit edit = new SQPickEdit(wellID, original, builder, sbdb);
        edit.doEdit();
        return edit;
    }
    

    
    /** throw an exception if an observed surface pick has already been defined on the sample 
     * e.g. if a surface has been deleted on this sample.
     * @param original
     * @param builder
     * @throws InvalidFieldException
     */
    private void checkBuilderSample(SQPick original, SQPick.Builder builder) throws InvalidFieldException {
        if (builder == null) return; // a delete has no new pick to check
        for (SQPick pick: getItems()) {
            // The pick being replaced is skipped so an update on its own sample is not rejected.
            if (pick == original) continue; // we may have just changed the surface on this sample
            if (pick.getSample() == builder.getSample()) {
                // A sample may hold only one observed pick, and a surface may be picked only once
                // per sample.
                if (builder.isObserved() && pick.isObserved())
                    throw new InvalidFieldException("There is already a pick at sample '"+builder.getSample().toString()+"'");
                if (builder.getSurface().equals(pick.getSurface()))
                    throw new InvalidFieldException("This surface is already picked at this sample");
            }
        }
    }

    @Override
    public void insertStoredCopy(SQPick pickToCopy, int wellID, SBdb sbdb) throws SQLException, SBException, InvalidFieldException {
        Builder copyBuilder = Builder.copyOf(pickToCopy);
        checkBuilderSample(null, copyBuilder);
        this.insert(copyBuilder.build(wellID, interpID));
    }

    @Override
    SQPick copyToDatabase(SQPick wsPick, int wellID, SBdb db) throws SQLException, SBException {
        if (wsPick.getSurface() == null || wsPick.getSurface().getLink() == null) 
            throw new SBException("Attempt to store sequence pick with no matched surface: "+wsPick);
        SQPick dbPick = SQPick.copyToDatabase(db, wsPick);
        // this is a workspace pick with a valid surface
        dbPick.store(wellID, interpID);
        return dbPick;
    }

    @Override
    public String getItemDescriptor() {return "sequence pick";}

    @Override
    String getAuditType() {return "SQPICK";}

    @Override
    String getTableName() {return "SQPICK";}

    @Override
    String getRefreshQueryString(SBdb sbdb, int wellID, int interpID) {
        return "SELECT samp_id,surface_id,updated FROM " + sbdb.DBTableName("SQPICK") + " WHERE well_id=" + wellID + " AND interp_id=" + interpID;
    }

    @Override
    RefreshKey<SQPick> getRefreshKey(ResultSet rs) throws SQLException {
        final int sampID = rs.getInt("samp_id");
        final int surfaceID = rs.getInt("surface_id");
        return new RefreshKey<SQPick>() {

            @Override
            public String getKey() {
                return sampID+"|"+surfaceID;
            }

            @Override
            public boolean matches(SQPick t) {
                return t.getSampID()==sampID && t.getSurfaceID()==surfaceID;  
            }

            @Override
            public int getSampID() {
                return sampID;
            }
            
            @Override
            public Integer getDictID() { 
                return surfaceID;
            }
        };
    }

    @Override
    String getRefreshKeyString(SQPick t) {return t.getSampID()+"|"+t.getSurfaceID();}

    @Override
    SQPick load(RefreshKey<SQPick> refreshKey, SQPick t, SBdb sbdb, Well well, int interpID)
            throws SQLException, SBException
    {
        // The dictionary ID of a sequence pick key is the surface ID.
        return SQPick.load(sbdb, well, interpID, refreshKey.getSampID(), refreshKey.getDictID(), t);
    }

    @Override
    SQPick copyToWorkspace(SQPick dbPick, SBdb db, WsWell wsWell) throws SQLException, SBException {
        return new SQPick(db, dbPick, wsWell);
    }

    // data type code of sequence picks
    @Override
    int getDataType(SQPick t) {return SBdb.DTSQPICK;}

    @Override
    String getXmlElementFilterName() {return "SequencePick";}

    @Override
    SQPick parseXmlItem(SBdb sbdb, WsWell well, Element xml, Set<Integer> dataTypes) throws SQLException, SBException, ParseException {
        return new SQPick(sbdb, well, xml);
    }
    
    private static String initSQPickEditPresentationName(SQPick originalPick, Builder builder) {
        final String s;
        if (originalPick != null && builder != null)
            s = "update sequence pick";
        else if (originalPick != null)
            s = "delete sequence pick";
        else
            s = "new sequence pick";
        return s;
    }

    /**
     * an edit to change a a sequence pick. Change the pick in the workspace,
     * and if connected, in the database.
     * Store the current pick (if any), store the builder (if any) to create the 
     * new pick.
     */
    private class SQPickEdit extends InterpEdit<SQPick> {
        final SQPick originalPick;
        final int wellID;
        Builder builder;
        SQPick newPick;
        // transient data
        private final SBdb sbdb;
        private SQPick notifier;
        
        private SQPickEdit(int wellID, SQPick originalPick, Builder builder, SBdb sbdb) {
            super(initSQPickEditPresentationName(originalPick, builder));
            this.originalPick = originalPick;
            this.builder = builder;
            this.wellID = wellID;
            this.sbdb = sbdb;
        }
        
        @Override
        public void undo() {
            try {
                // Undo reverses redo: database changes come first so a failure triggers rollback
                // before the in-memory list is touched.
                if (newPick != null)
                    deleteActionDB(newPick);
                if (originalPick != null)
                    insertActionDB(originalPick);
                if (newPick != null)
                    deleteActionModel(newPick);
                if (originalPick != null)
                    insertActionModel(originalPick);
            }
            catch (SQLException e) {
                sbdb.doRollback();
                e.printStackTrace();
                throw new RuntimeException("Error undoing sequence pick edit", e);
            }
            // notfiy that original has changed, if it does not exist, specify the equivalent if it exists
            notifier = originalPick != null ? originalPick : newPick;
            // Notifier is set only after success; an exception leaves the previous notifier.
            super.undo();
        }

        @Override
        public void redo() {
            //  delete the pick if it exists in the database
            // store new pick if created from builder, or re-insert the existing new pick
            try {
                if (originalPick != null)
                    deleteActionDB(originalPick);
                // The builder is used once; later redo calls reinsert the pick built the first
                // time.
                boolean built = buildNewPick();
                // we have not just built the new pick from the builder
                // so insert an existing one in the database 
                if (!built && newPick != null)
                    insertActionDB(newPick);
                if (originalPick != null)
                    deleteActionModel(originalPick);
                if (newPick != null)
                    insertActionModel(newPick);
            }
            catch (SQLException e) {
                sbdb.doRollback();
                e.printStackTrace();
                throw new RuntimeException("Error redoing sequence pick edit", e);
            }
            // notify that new surface has changed, if this surface didn't exist, specify the equivalent if it exists
            notifier = newPick != null ? newPick : originalPick;
            super.redo();
        }
        
        /** if the new pick was not created from a builder, build it now
         * @return true if was built from builder
         */
        private boolean buildNewPick() throws SQLException {
            if (builder == null) return false;
            newPick = builder.build(wellID, interpID);
            // Clearing the builder makes later redos store the existing pick rather than build a
            // second database copy.
            builder = null;
            return true;
        }
        
        private void insertActionDB(SQPick pick) throws SQLException {
            pick.store(wellID, interpID);
        }
        
        private void insertActionModel(SQPick pick) {
            insert(pick);
        }
        
        private void deleteActionDB(SQPick pick) throws SQLException {
            pick.delete(wellID, interpID, null);
        }
        
        private void deleteActionModel(SQPick pick) {
            remove(pick);
        }
        
        public void doEdit() throws SQLException {
            try {
                redo();
            }
            catch (RuntimeException e) {
                // Unwraps the SQLException that redo wrapped so callers of update see the checked
                // exception.
                if (e.getCause()!=null && e.getCause() instanceof SQLException)
                   throw (SQLException) e.getCause();
                else throw e;
            }
        }

        @Override
        public SQPick getItem() {
            return newPick;
        }
        
        @Override
        public SQPick getNotifier() {
            return notifier;
        }

        @Override
        public void doCommitAndNotify() throws SQLException {
            // Nothing is committed when no edit has completed.
            if (notifier == null) return;
            sbdb.commit();
            notifyObserver(notifier);
        }
        
    }
    
}
