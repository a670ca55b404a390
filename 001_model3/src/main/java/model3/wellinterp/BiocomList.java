/*
 * Keeps the biostratigraphic comments of one well interpretation in memory and ties them to the
 * BCMMNTS table. Adds and updates first reject a second comment with the same top sample,
 * discipline and analyst. They then run as a BiocomEdit, whose redo and undo change the database,
 * commit, then change the in-memory list and notify the observer. Refresh rows are matched to
 * items through a key built from the discipline character, sample ID and analyst ID.
 */
package model3.wellinterp;

import com.valdetix.model3.Discipline;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Set;

import model3.Biocom;
import model3.SBdb;
import model3.Sample;
import model3.Well;
import model3.WsWell;

import org.jdom2.Element;

import util.InvalidFieldException;
import util.SB;
import util.SBException;

public class BiocomList extends InterpList<Biocom>
{
    public BiocomList(int interpID, InterpListObserver observer)
    {
        super(interpID, observer);
    }
    
    @Override
    public String getItemDescriptor()
    {
        return "biostratigraphic comment";
    }
    
    @Override
    String getAuditType()
    {
        return "BIOCOM";
    }
    
    /**
     * Also used, through sbdb.DBTableName, to name the table in the refresh query.
     */
    @Override
    String getTableName()
    {
        return "BCMMNTS";
    }

    @Override
    public void load(Well well) throws SQLException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public InterpEdit<Biocom> add()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Checks for a duplicate before building the edit, then applies it at once through doEdit;
     * with no original comment the edit is named "new comment".
     */
    public BiocomEdit add(Biocom.Builder builder, int wellID, SBdb sbdb)
            throws InvalidFieldException, SQLException, SBException
    {
        checkExisting(builder);
        BiocomEdit edit = new BiocomEdit(wellID, null, builder, sbdb);
        edit.doEdit();
        return edit;
    }

    public Biocom update(Biocom biocomToUpdate, int wellID, Discipline discID,
            Sample topSample, Sample baseSample, String analyst, String dataSource,
            String text, SBdb sbdb) throws SQLException, InvalidFieldException, SBException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    public BiocomEdit update(Biocom original, Biocom.Builder builder, int wellID, SBdb sbdb)
            throws SBException, SQLException, InvalidFieldException
    {
        // The duplicate check runs only when an original exists and its analyst, top sample ID or
        // discipline ID differs from the builder's; skipping it keeps an unchanged key from
        // matching the original itself in the list.
        if (original != null
                && (original.getAnalyst() != builder.getAnalyst()
                || original.getTopSample().getSampID()
                != builder.getTopSample().getSampID()
                || original.getDiscID() != builder.getDiscID()))
        {
            checkExisting(builder);
        }
        
        BiocomEdit edit = new BiocomEdit(wellID, original, builder, sbdb);
        edit.doEdit();
        return edit;
    }
    
    /**
     * Scans every current item and throws on the first whose top sample ID, discipline and analyst
     * all equal the builder's, comparing each with ==.
     */
    private void checkExisting(Biocom.Builder builder) throws InvalidFieldException
    {
        for (Biocom biocom : getItems())
        {
            if (biocom.getTopID() == builder.getTopSample().getSampID()
                && biocom.getDiscipline() == builder.getDiscipline()
                && biocom.getAnalyst() == builder.getAnalyst())
            {
                throw new InvalidFieldException("A comment of this discipline/depth/analyst already exists");
            }
        }
    }

    public InterpEdit<Biocom> delete(Biocom biocom, int wellID, SBdb sbdb) throws SQLException, SBException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }       

    /**
     * Selects the key columns plus updated for every comment row of this well and interpretation.
     */
    @Override
    String getRefreshQueryString(SBdb sbdb, int wellID, int interpID)
    {
        return "SELECT usamp_id,disc_id,analyst,updated FROM "
            + sbdb.DBTableName(getTableName()) + " WHERE well_id="
            + wellID + " AND interp_id=" + interpID;
    }

    /**
     * Builds a key from one refresh row; getKey concatenates the discipline character, sample ID
     * and analyst ID with no separator, e.g. discipline char 'P', sample 12 and analyst 3 give
     * "P123", the same format getRefreshKeyString builds from an item.
     */
    @Override
    RefreshKey<Biocom> getRefreshKey(ResultSet rs) throws SQLException
    {
        final int sampID = rs.getInt("usamp_id");
        final Discipline discID = Discipline.getDisc(SB.getDBChar(rs, "disc_id"));
        final int analystID = rs.getInt("analyst");
        
        return new RefreshKey<Biocom>()
        {
            @Override
            public String getKey()
            {
                return "" + discID.getChar() + sampID + analystID;
            }

            // An item matches when its top sample ID, discipline and analyst equal the row's.
            @Override
            public boolean matches(Biocom b)
            {
                return ((b.getTopID() == sampID)
                        && (b.getDiscipline() == discID)
                        && (b.getAnalyst() == analystID));
            }
            
            @Override
            public int getSampID()
            {
                return sampID;
            }
            
            @Override
            public Discipline getDiscID()
            {
                return discID;
            }
            
            @Override
            public Integer getAnalystID()
            {
                return analystID;
            }
        };
    }

    @Override
    Biocom load(RefreshKey<Biocom> refreshKey, Biocom b, SBdb sbdb, Well well, int interpID)
            throws SQLException, SBException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    String getRefreshKeyString(Biocom t)
    {
        return "" + t.getDiscipline().getChar() + t.getSample().getSampID() + t.getAnalyst();
    }

    @Override
    Biocom copyToWorkspace(Biocom biocom, SBdb db, WsWell wsWell)
            throws SQLException, SBException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    /**
     * Removes from the list every comment whose discipline is disc, compared by identity.
     */
    public void remove(Discipline disc)
    {
        for (Biocom biocom : getItems())
        {
            if (biocom.getDiscipline() == disc)
                remove(biocom);
        }
    }

    @Override
    public void insertStoredCopy(Biocom biocomToCopy, int wellID, SBdb sbdb) throws SQLException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    Biocom copyToDatabase(Biocom wsBiocom, int wellID, SBdb db) throws SQLException, SBException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Maps the comment's discipline ID to its data type through SBdb.did2comType.
     */
    @Override
    int getDataType(Biocom t)
    {
        return SBdb.did2comType(t.getDiscID());
    }

    @Override
    String getXmlElementFilterName()
    {
        return "BiostratigraphicComment";
    }

    @Override
    public Biocom parseXmlItem(SBdb sbdb, WsWell well, Element xml, Set<Integer> dataTypes)
            throws SQLException, SBException, ParseException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    /**
     * Undoable change of one comment: originalComment is the comment being replaced, or null for
     * an add, and newComment, returned by getItem, is the comment the edit puts in place, or null.
     */
    public class BiocomEdit extends InterpEdit<Biocom>
    {
        final Biocom originalComment;
        final int wellID;
        Biocom.Builder builder;
        Biocom newComment;
        final SBdb sbdb;

        private BiocomEdit(int wellID, Biocom originalComment, Biocom.Builder builder, SBdb sbdb)
        {
            // The presentation name is chosen from which of original and builder are present,
            // before any field is set, because super must run first.
            super(initBiocomEditPresentationName(originalComment, builder));
            this.originalComment = originalComment;
            this.builder = builder;
            this.wellID = wellID;
            this.sbdb = sbdb;
        }

        @Override
        public void undo()
        {
            // Database first: the new comment is deleted and the original reinserted, then both
            // changes are committed together.
            try {
                if (newComment != null)
                    deleteActionDB(newComment);
                if (originalComment != null)
                    insertActionDB(originalComment);
                sbdb.commit();
            } catch (SQLException e)
            {
                // A failed step rolls back the whole undo and leaves the in-memory list untouched,
                // because the list is changed only after commit.
                sbdb.doRollback();
                throw new RuntimeException("Error undoing biocom edit", e);
            }
            if (newComment != null)
                deleteActionModel(newComment);
            if (originalComment != null)
                insertActionModel(originalComment);
            // As in redo, the observer is notified after the in-memory list is restored.
            BiocomList.this.notifyObserver(originalComment != null ? originalComment : newComment);

            super.undo();
        }

        @Override
        public void redo()
        {
            // Redo mirrors undo: remove the original row, put the new comment in place, commit,
            // and only then update the list.
            try {
                if (originalComment != null)
                    deleteActionDB(originalComment);
                // When buildNewComment reports no build and a newComment exists from an earlier
                // run, that comment is inserted again instead.
                boolean built = buildNewComment();
                if (!built && newComment != null)
                    insertActionDB(newComment);
                sbdb.commit();
            } catch (SQLException e)
            {
                sbdb.doRollback();
                throw new RuntimeException("Error redoing biocom edit", e);
            }
            if (originalComment != null)
                deleteActionModel(originalComment);
            if (newComment != null)
                insertActionModel(newComment);
            // The observer gets the new comment, or the original when there is none, as for a
            // delete.
            BiocomList.this.notifyObserver(newComment != null ? newComment : originalComment);

            super.redo();
        }

        private boolean buildNewComment()
                throws SQLException
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        private void insertActionDB(Biocom biocom)
                throws SQLException
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        private void insertActionModel(Biocom bc)
        {
            BiocomList.this.insert(bc);
        }

        private void deleteActionDB(Biocom bc)
                throws SQLException
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        private void deleteActionModel(Biocom bc)
        {
            BiocomList.this.remove(bc);
        }

        /**
         * Applies the edit for the first time by running redo, and turns a wrapped SQLException
         * back into the checked exception callers declare; other runtime exceptions pass through
         * unchanged.
         */
        public void doEdit() throws SQLException
        {
            try {
                redo();
            }  
            catch (RuntimeException e)
            {
                // unwrap database errors raised during redo
                if (e.getCause() != null 
                        && (e.getCause() instanceof SQLException))
                    throw (SQLException) e.getCause();
                throw e;
            }
        }

        @Override
        public Biocom getItem()
        {
            return newComment;
        }

        @Override
        public Biocom getNotifier()
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }
        
    }

    /**
     * Original and builder give "update comment", original alone gives "delete comment", and
     * anything else, including both null, gives "new comment".
     */
    private static String initBiocomEditPresentationName(Biocom originalComment, Biocom.Builder builder)
    {
        String s;
        if (originalComment != null && builder != null)
            s = "update comment";
        else if (originalComment != null)
            s = "delete comment";
        else 
            s = "new comment";
        return s;
    }
}
