package model2_1.wellinterp;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Set;

import model2_1.Biocom;
import model2_1.SBdb;
import model2_1.Sample;
import model2_1.Well;
import model2_1.WsWell;
import model2_1.api.Discipline;

import org.jdom2.Element;

import util.InvalidFieldException;
import util.SB;
import util.SBException;

/**
 * A list of biostratigraphic comments associated with a workspace interpretation
 */
public class BiocomList extends InterpList<Biocom> {
	
	/**
	 * Creates a new BiocomList
	 * @param interpID interpretation id associated with the list
	 * @param observer observer to be notified of changes to the list
	 */
	public BiocomList(int interpID, InterpListObserver observer) {
		super(interpID, observer);
	}

	@Override
	public String getItemDescriptor() {
		return "biostratigraphic comment";
	}

	@Override
	String getAuditType() {
		return "BIOCOM";
	}

	@Override
	String getTableName() {
		return "BCMMNTS";
	}

	@Override
	public void load(Well well) throws SQLException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public InterpEdit<Biocom> add() {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
	/**
	 * Adds a new biostratigraphic comment
	 * @param builder Builder for the biostrat comment to add 
	 * @param wellID id of well to which biostrat comment belongs
	 * @param sbdb database on which biostrat comment should be added
	 * @return A BiocomEdit containing the new comment
	 * @throws InvalidFieldException If a comment of that discipline/depth/analyst already exists
	 * @throws SQLException If there is an error adding the comment to the db
	 * @throws SBException If there is an error getting the biostrat comment from builder
	 */
	public BiocomEdit add(Biocom.Builder builder, int wellID, SBdb sbdb) throws InvalidFieldException, SQLException, SBException {
		checkExisting(builder);
		BiocomEdit edit = new BiocomEdit(wellID, null, builder, sbdb);
		edit.doEdit();
		return edit;
	}

    /**
     * Update a biocom's discipline/comment
     * @param biocomToUpdate comment to update
     * @param wellID well associated with updated comment
     * @param discID discipline of updated comment
	 * @param topSample top sample of updated comment
	 * @param baseSample base sample of updated comment
     * @param analyst analyst for updated comment
	 * @param dataSource identifier of data source
     * @param text text for the updated biocom
	 * @param sbdb database associated with update
	 * @return the new comment
	 */
	public Biocom update(Biocom biocomToUpdate, int wellID, Discipline discID, 
			Sample topSample, Sample baseSample, String analyst, String dataSource, String text, SBdb sbdb) 
			throws SQLException, InvalidFieldException, SBException {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
    /**
     * Update a biocom
     * @param original comment to update (it will be removed from model list 
	 * and replaced with new comment; if null comment not removed from model)
     * @param builder Builder for the updated biostrat comment
     * @param wellID well associated with updated biostrat comment
	 * @param sbdb database associated with update
	 * @return A BiocomEdit containing the new comment
	 * @throws SBException If there is an error getting the biostrat comment from builder
	 * @throws SQLException If there is an error adding the comment to the db
	 * @throws InvalidFieldException If a comment of new discipline/depth/analyst already exists
	 */
	public BiocomEdit update(Biocom original, Biocom.Builder builder, int wellID, SBdb sbdb) throws SBException, SQLException, InvalidFieldException {
		// A duplicate check runs only when the analyst, top sample or discipline changes.
		// Otherwise the original comment itself would match and the update would be rejected. A
		// null original always skips the check.
		if (original != null && (original.getAnalyst() != builder.getAnalyst() ||
					original.getTopSample().getSampID() != builder.getTopSample().getSampID() ||
					original.getDiscID() != builder.getDiscID()
					))
			checkExisting(builder);
		BiocomEdit edit = new BiocomEdit(wellID, original, builder, sbdb);
		edit.doEdit();
		return edit;
	}
	
	private void checkExisting(Biocom.Builder builder) throws InvalidFieldException {
		for (Biocom biocom : getItems()) {
			// A comment is a duplicate when top sample ID, discipline and analyst all match an
			// existing item. This is the same triple the refresh key matches on.
			if (biocom.getTopID() == builder.getTopSample().getSampID() &&
				biocom.getDiscipline() == builder.getDiscipline() && 
				biocom.getAnalyst() == builder.getAnalyst())
				throw new InvalidFieldException("A comment of this discipline/depth/analyst already exists");
		}
	}

	/**
	 * Delete a biocom
	 * @param biocom comment to delete
	 * @param wellID well to which the comment belongs
	 * @param sbdb database from which to delete the comment
	 * @return InterpEdit capable of un-deleting the comment
	 * @throws SQLException
	 * @throws SBException
	 */	
	public InterpEdit<Biocom> delete(Biocom biocom, int wellID, SBdb sbdb) throws SQLException, SBException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	String getRefreshQueryString(SBdb sbdb, int wellID, int interpID) {
		return "SELECT usamp_id,disc_id,analyst,updated FROM " + sbdb.DBTableName("BCMMNTS")
				+ " WHERE well_id=" + wellID + " AND interp_id=" + interpID;
	}

	@Override
	RefreshKey<Biocom> getRefreshKey(ResultSet rs) throws SQLException {
		final int sampID = rs.getInt("usamp_id");
		// The discipline is read as a single database character and mapped to a Discipline. The
		// refresh key and getKey both depend on it.
		final Discipline discID = Discipline.getDisc(SB.getDBChar(rs, "disc_id"));
		final int analystID = rs.getInt("analyst");
		return new RefreshKey<Biocom>() {
			@Override
			public String getKey() {
				// The key joins the discipline char, sample ID and analyst ID with no separator.
				// For example, discipline 'P', sample 12 and analyst 3 give "P123". This must stay
				// in step with getRefreshKeyString so that database rows and model items produce
				// the same string.
				return "" + discID.getChar() + sampID + analystID;
			}

			@Override
			public boolean matches(Biocom b) {
				return (b.getTopID() == sampID && b.getDiscipline() == discID
						&& b.getAnalyst() == analystID);
			}

			@Override
			public int getSampID() {
				return sampID;
			}

			@Override
			public Discipline getDiscID() {
				return discID;
			}

			@Override
			public Integer getAnalystID() {
				return analystID;
			}
		};
	}

	@Override
	Biocom load(RefreshKey<Biocom> refreshKey, Biocom b, SBdb sbdb, Well well, int interpID) throws SQLException, SBException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	String getRefreshKeyString(Biocom t) {
		// This must build the same string as the refresh key's getKey, in the same order:
		// discipline char, then sample ID, then analyst.
		return "" + t.getDiscipline().getChar() + t.getSample().getSampID() + t.getAnalyst();
	}

	@Override
	Biocom copyToWorkspace(Biocom biocom, SBdb db, WsWell wsWell) throws SQLException, SBException {
		throw new UnsupportedOperationException("Not supported yet.");
	}	

	/**
	 * Removes all biostratigraphic comments associated with disc from the
	 * list.
	 * @param disc discipline of comments to remove
	 */
	public void remove(Discipline disc) {
		// Every item whose discipline matches is removed through remove(Biocom), so each removal
		// goes through the list's own removal path.
		for (Biocom biocom : getItems()) {
			if (biocom.getDiscipline() == disc)
				remove(biocom);
		}
	}

	@Override
	public void insertStoredCopy(Biocom biocomToCopy, int wellID, SBdb sbdb) throws SQLException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	Biocom copyToDatabase(Biocom wsBiocom, int wellID, SBdb db) throws SQLException, SBException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	// Returns the dataType to be used to construct an audit for the biocom,
	// the comment type its discipline maps to
	@Override
	int getDataType(Biocom t) {
		return SBdb.did2comType(t.getDiscID());
	}

	@Override
	String getXmlElementFilterName() {
		return "BiostratigraphicComment";
	}

    @Override
    public Biocom parseXmlItem(SBdb sbdb, WsWell well, Element xml, Set<Integer> dataTypes) throws SQLException, SBException,
            ParseException {
		throw new UnsupportedOperationException("Not supported yet.");
    }
	
	private static String initBiocomEditPresentationName(Biocom originalComment, Biocom.Builder builder) {
		String s;
		// Both non-null means an update, only an original means a delete, and anything else,
		// including both null, is labelled as a new comment.
		if (originalComment != null && builder != null)
			s = "update comment";
		else if (originalComment != null)
			s = "delete comment";
		else
			s = "new comment";
		return s;
	}
	
	/**
	 * A reversible biocom edit
	 */	
	public class BiocomEdit extends InterpEdit<Biocom> {
		final Biocom originalComment;
		final int wellID;
		Biocom.Builder builder;
		Biocom newComment;
		final SBdb sbdb;

		/**
		 * Creates BiocomEdit
		 * @param wellID well with which comment is associated
		 * @param originalComment if not null, a biostrat comment which will be deleted (can be restored by undo)
		 * @param builder if not null, for a new comment which will be added (can be restored by redo).
		 * If both originalComment and builder are non-null an update is being performed, 
		 * which can be undone and redone.
		 * If both are null nothing was modified (although a BiocomEdit object can still be created)
		 */
		private BiocomEdit(int wellID, Biocom originalComment,
				        Biocom.Builder builder, SBdb sbdb) {
			super(initBiocomEditPresentationName(originalComment, builder));
			this.originalComment = originalComment;
			this.builder = builder;
			this.wellID = wellID;
			this.sbdb = sbdb;
		}
		
		/**
		 * Undoes the edit
		 */
		@Override
		public void undo() {
			try {
				// The database is changed first, in reverse order of redo. The new comment is
				// deleted before the original is reinserted, so both never exist at once. The
				// commit happens before the observer is notified.
				if (newComment != null)
					deleteActionDB(newComment);
				if (originalComment != null)
					insertActionDB(originalComment);
				sbdb.commit();
			} catch (SQLException e) {
				// On failure the transaction is rolled back and the SQLException is wrapped. The
				// model list is left unchanged because the model updates come after the try block.
				sbdb.doRollback();
				throw new RuntimeException("Error undoing biocom edit", e);
			}
			// The model list is changed only after a successful commit, so it never runs ahead of
			// the database.
			if (newComment != null)
				deleteActionModel(newComment);
			if (originalComment != null)
				insertActionModel(originalComment);
			BiocomList.this.notifyObserver(originalComment != null ? originalComment : newComment);
			super.undo();
		}

		/**
		 * Redoes the edit: removes the original comment and inserts the new one.
		 */
		@Override
		public void redo() {
			try {
				// The original is removed before the new comment is inserted, so an update that
				// keeps the same key does not collide with itself.
				if (originalComment != null)
					deleteActionDB(originalComment);
				// On the first run buildNewComment creates newComment from the builder, which
				// presumably stores it. On later redos it returns false, and the already built
				// comment is reinserted instead.
				boolean built = buildNewComment();
				if (!built && newComment != null)
					insertActionDB(newComment);
				sbdb.commit();
			} catch (SQLException e) {
				sbdb.doRollback();
				throw new RuntimeException("Error redoing biocom edit", e);
			}
			if (originalComment != null)
				deleteActionModel(originalComment);
			if (newComment != null)
				insertActionModel(newComment);
			// The observer is told about the new comment when there is one, otherwise about the
			// original, as in a delete.
			BiocomList.this.notifyObserver(newComment != null ? newComment : originalComment);
			super.redo();
		}
		
        /* This will build a new comment from builder and set it into newComment.
		 * @return true if able to build newComment from builder, false otherwise
		 */
		private boolean buildNewComment() throws SQLException {
			throw new UnsupportedOperationException("Not supported yet.");
		}

		/**
		 * Inserts comment biocom into database
		 */
		private void insertActionDB(Biocom biocom) throws SQLException {
			throw new UnsupportedOperationException("Not supported yet.");	
		}
		/**
		 * Inserts comment bc into model list
		 */
		private void insertActionModel(Biocom bc) {
			BiocomList.this.insert(bc);
		}
		
		/**
		 * Deletes comment bc from database
		 */
		private void deleteActionDB(Biocom bc) throws SQLException {		
			throw new UnsupportedOperationException("Not supported yet.");
		}
		/**
		 * Deletes comment bc from model list
		 */
		private void deleteActionModel(Biocom bc){
			BiocomList.this.remove(bc);
		}

		/**
		 * Executes a BiocomEdit object not previously committed to user
		 */
		public void doEdit() throws SQLException {
			try {
				redo();
			} catch (RuntimeException e) {
				// redo can only throw RuntimeException, so a wrapped SQLException is unwrapped
				// here so that callers of add and update get the checked exception they declare.
				if (e.getCause() != null && (e.getCause() instanceof SQLException))
					throw (SQLException)e.getCause();
				else
					throw e;
			}
		}

		@Override
		public Biocom getItem() {
			return newComment;
		}

		@Override
		public Biocom getNotifier() {
			throw new UnsupportedOperationException("Not supported yet.");
		}
	}
}
