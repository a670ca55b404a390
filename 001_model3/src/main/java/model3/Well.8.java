package model3;

import com.valdetix.model3.user.Userdef;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import javax.swing.undo.AbstractUndoableEdit;
import util.InvalidFieldException;
import util.SBException;
import util.SBPermissionException;
import util.SbugsCompoundEdit;
import util.SbugsEdit;
import util.exception.StackError;
import util.status.SbugsStatus;

/**
 * A well and its depth related data. Observers are notified when its lithology
 * intervals change.
 */
public class Well extends SBRestrictable implements Comparable, com.valdetix.model3.well.Well {

	final SBdb db;
	private final int wellID;
	WellHeader header = new WellHeader();
	List<WellInterp> interps;
	List<LithBase> lithIntervals;
	TVDList TVD;
	TVDList TVDplan;
	TWTList TWT;
	

	/**
	 * @return true if any of the depth related tables holds a row for this well
	 * @throws SQLException
	 */
	public boolean hasDepthData() throws SQLException {
		// Returns false without querying when the database is not connected.
		boolean hasDepth = false;
		if (!db.isConnected()) {
			return hasDepth;
		}
		try (Statement stmt = db.getDatabase().createStatement();) {
			String tables[] = { "SAMPLES", "CASING", "COREIMAGE", "CORES", "CORESHIFT", "INTCMMNTS", "LOCNODE", "SBGS",
					"SBILITH", "SBQLITH", "WELLSMARK", "WELLTVD", "WELLTWT" };
			for (String table : tables) {
				{
					String sql = "SELECT well_id FROM " + db.DBTableName(table) + " WHERE well_id=" + wellID;
					ResultSet rs = stmt.executeQuery(db.modQuery(sql));
					if (rs.next()) {
						hasDepth = true;
						break;
					}
				}
			}
		}
		return hasDepth;
	}

	/**
	 * Update the database contents if the depth units for this well have changed
	 * @throws SQLException 
	 * @throws SBException 
	 * 
	 */
	public void updateDepthUnits() throws SQLException, SBException {
		try (Statement stmt = db.getDatabase().createStatement();) {
			// 'F' units divide existing values by 0.3048 and anything else multiplies them. This
			// assumes the header already holds the new unit; for example, 100 stored under 'F'
			// becomes about 328.08.
			String factor = header.getWellUnits() == 'F' ? "/" : "*";
			factor += "0.3048";
			String sql = "UPDATE " + db.DBTableName("samples") + " SET top_depth=top_depth" + factor
					+ ", base_depth=base_depth" + factor + "," + new Audit().sqlUpdate(db, stmt, false) + " WHERE well_id="
					+ wellID; // update samples
			int rows = stmt.executeUpdate(db.modQuery(sql));
			if (rows > 0) {
			    refreshSamples(stmt);
			}
			sql = "UPDATE " + db.DBTableName("cores") + " SET top_depth=top_depth" + factor + ", base_depth=base_depth"
					+ factor + "," + new Audit().sqlUpdate(db, stmt, false) + " WHERE well_id=" + wellID;
			rows = stmt.executeUpdate(db.modQuery(sql));
			sql = "UPDATE " + db.DBTableName("coreimage") + " SET top_depth=top_depth" + factor
					+ ", base_depth=base_depth" + factor + " WHERE well_id=" + wellID;
			stmt.executeUpdate(db.modQuery(sql));
			sql = "UPDATE " + db.DBTableName("coreshift") + " SET depth=depth" + factor + " WHERE well_id=" + wellID;
			stmt.executeUpdate(db.modQuery(sql));
			// rows here is the cores update count. The coreimage and coreshift counts are not
			// used.
			if (rows > 0) {
			    refreshCores(stmt);
			}
			boolean interpRefresh = false;
			sql = "UPDATE " + db.DBTableName("intcmmnts") + " SET top_depth=top_depth" + factor
					+ ", base_depth=base_depth" + factor + "," + new Audit().sqlUpdate(db, stmt, false) + " WHERE well_id="
					+ wellID;
			rows = stmt.executeUpdate(db.modQuery(sql));
			if (rows > 0) {
				interpRefresh = true;
			}
			
			sql = "UPDATE " + db.DBTableName("locnode") + " SET depth=depth" + factor + " WHERE well_id=" + wellID;
			rows = stmt.executeUpdate(db.modQuery(sql));
			if (rows > 0) {
				sql = "UPDATE " + db.DBTableName("loc") + " SET " + new Audit().sqlUpdate(db, stmt, false) + " WHERE well_id="
						+ wellID;
				stmt.executeUpdate(db.modQuery(sql));
				interpRefresh = true;
			}
			// Cached intervals are dropped unconditionally so they reload in the new units.
			lithIntervals = null;
			sql = "UPDATE " + db.DBTableName("sbgs") + " SET depth=depth" + factor + " WHERE well_id="
					+ wellID;
			stmt.executeUpdate(db.modQuery(sql));
			sql = "UPDATE " + db.DBTableName("sbilith") + " SET top_depth=top_depth" + factor
					+ ", base_depth=base_depth" + factor + " WHERE well_id=" + wellID;
			stmt.executeUpdate(db.modQuery(sql));
			sql = "UPDATE " + db.DBTableName("sbqlith") + " SET top_depth=top_depth" + factor + " WHERE well_id=" + wellID;
			stmt.executeUpdate(db.modQuery(sql));
			
			sql = "UPDATE " + db.DBTableName("wellsmark") + " SET depth=depth" + factor + ","
					+ new Audit().sqlUpdate(db, stmt, false) + " WHERE well_id=" + wellID;
			rows = stmt.executeUpdate(db.modQuery(sql));
			if (rows > 0) {
			    refreshMarkers(stmt);
			}
			sql = "UPDATE " + db.DBTableName("welltvd") + " SET ddepth=ddepth" + factor + ",tvdepth=tvdepth" + factor
					+ ",incrvs=incrvs" + factor + " WHERE well_id=" + wellID;
			// Clearing the cached lists forces them to reload from the converted rows.
			rows = stmt.executeUpdate(db.modQuery(sql));
			if (rows > 0) {
				TVD = null;
				TVDplan = null;
			}
			sql = "UPDATE " + db.DBTableName("welltwt") + " SET ddepth=ddepth" + factor + " WHERE well_id=" + wellID;
			rows = stmt.executeUpdate(db.modQuery(sql));
			if (rows > 0) {
				TWT = null;
			}
			// Interpretations depend on comment and location depths, so they are refreshed only
			// when either of those tables changed.
			if (interpRefresh) {
				for (WellInterp wellInterp : interps) {
					wellInterp.refresh(stmt, this);
				}
			}
		}
	}

	void setAnalyst(Userdef analyst) throws SQLException, SBException {
		// An analyst may only be set while working offline.
		if (db!=null && db.isConnected()) { 
			throw new SBException("Attempt to set analyst on connected database for well: "+this);
		}
		header.audit.setAnalyst(analyst.getUsrID());
	}

	/*
	 *  Lithology interval methods
	 */
	public SbugsCompoundEdit addLithInterval(LithBase.Builder lithBuilder) throws SBException, SQLException {
		if (!canWrite(db, null)) {
			throw new SBException(getDeniedReason(db, "update lithology", "well", true));
		}
		assert lithBuilder != null;
		LithBase base = null;
		if (lithBuilder instanceof LithInterval.Builder builder) {
			// Snap tolerance is 0.5 or the new interval's thickness, whichever is smaller, so a
			// thin interval is never snapped across its own extent. For top 10.0 and base 10.2 the
			// tolerance is 0.2.
			double snapScale = Math.min(0.5, builder.getBaseDepth() - builder.getTopDepth());
			double nearestTop = snapScale;
			double nearestBase = snapScale;
			double origTop = lithBuilder.getTopDepth();
			double origBase = builder.getBaseDepth();
			// Snaps the new base down to the nearest existing top just below it, and the new top
			// up to the nearest existing base just above it. Each snap only happens when it is
			// closer than the best one found so far.
			for (LithBase l : lithIntervals) {
				if (l instanceof LithInterval existing) {
					// The nearness test measures against the unsnapped base, but the range tests
					// use the current builder, which may already have been rebuilt by an earlier
					// match.
					if (Math.abs(existing.getTopDepth() - origBase) < nearestTop && existing.getTopDepth() - builder.getBaseDepth() < snapScale && existing.getTopDepth() > builder.getBaseDepth()) {
						builder = new LithInterval.Builder(db, builder.getTopDepth(), builder.getLithology(), existing.getTopDepth());
						nearestTop = Math.abs(existing.getTopDepth() - origBase);
					}
					// The nearness test uses the builder's current top, while nearestBase is
					// recorded against the unsnapped top.
					if (Math.abs(existing.getBaseDepth() - builder.getTopDepth()) < nearestBase && existing.getBaseDepth() - builder.getTopDepth() < snapScale && existing.getBaseDepth() < builder.getTopDepth()) {
						builder = new LithInterval.Builder(db, existing.getBaseDepth(), builder.getLithology(), builder.getBaseDepth());
						nearestBase = Math.abs(existing.getBaseDepth() - origTop);
					}
				}
			}
			LithInterval interval = builder.build();
			base = interval;
			try {
				checkLithInterval(interval);
			}
			catch (InvalidFieldException e) {
				throw new SBException(e.getMessage());
			}
			LithInterval above = null;
			LithInterval below = null;
			// Finds existing intervals of the same lithology that touch the new interval from
			// above or below, so the result can be merged into them rather than stored as a
			// separate row.
			for (LithBase l : lithIntervals) {
				if (l instanceof LithInterval lith) {
					if (lith.isNeighbourAbove(interval) && lith.getLithCode() == interval.getLithCode()) {
						above = lith;
					}
					if (lith.isNeighbourBelow(interval) && lith.getLithCode() == interval.getLithCode()) {
						below = lith;
					}
				}
			}
			SbugsCompoundEdit edit = new SbugsCompoundEdit("Add lithology interval: " + base.getLithology().getDescr());
			// With exactly one matching neighbour, that neighbour is stretched to cover the new
			// interval and no new row is added.
			if (above != null ^ below != null) {
				// one neighbour
				if (above != null) {
					edit.addEdit(new LithBaseEdit(above, new LithInterval.Builder(db, above.getTopDepth(), above.getLithology(), interval.getBaseDepth()).build()));
				}
				if (below != null) {
					edit.addEdit(new LithBaseEdit(below, new LithInterval.Builder(db, interval.getTopDepth(), base.getLithology(), below.getBaseDepth()).build()));
				}
				return edit;
			}
			else if (above != null && below != null) {
				// two neighbours 
				edit.addEdit(new LithBaseEdit(below, null));
				edit.addEdit(new LithBaseEdit(above, null));
				edit.addEdit(new LithBaseEdit(null, new LithInterval.Builder(db, above.getTopDepth(), base.getLithology(), below.getBaseDepth()).build()));
				return edit;
			}
		}
		// Qualifiers, and intervals with no neighbour of the same lithology, are added as a plain
		// insert.
		if (base == null) {
			base = lithBuilder.build();
		}
		// The returned edit is not yet performed; callers must call doEdits on it.
		SbugsCompoundEdit edit = new SbugsCompoundEdit("Add lithology interval: " + base.getLithology().getDescr());
		edit.addEdit(new LithBaseEdit(null, base));
		return edit;
	}

	/**
	 * Adds and stores a lithology interval - no user interaction.
	 * The lith must not be a qualifier. Where the new interval overlaps an
	 * existing interval, its top or base depth is trimmed to that interval's bound.
	 * @param lith
	 * @param topDepth
	 * @param baseDepth
	 */
	public AbstractUndoableEdit addLithInterval(Lithology lith, double topDepth, double baseDepth) throws SBException, SQLException {
		if (!canWrite(db, null)) {
			throw new SBException(getDeniedReason(db, "add lithology interval", "well", true));
		}
		assert !lith.isQual();
		// Swaps the bounds so that topDepth is never greater than baseDepth.
		if (topDepth > baseDepth) {
			double temp = baseDepth;
			baseDepth = topDepth;
			topDepth = temp;
		}
		LinkedList<LithInterval> intervals = new LinkedList<>();
		for (LithBase l : getLithIntervals()) {
			if (l instanceof LithInterval) {
				intervals.add((LithInterval) l);
			}
		}
		// Relies on getLithIntervals returning intervals ordered by depth, since the previous and
		// next elements are treated as the depth neighbours.
		ListIterator<LithInterval> it = intervals.listIterator(0);
		while (it.hasNext()) { // trim the new interval where it overlaps an existing one
			LithInterval existing = it.next();
			if (topDepth > existing.getTopDepth() && topDepth < existing.getBaseDepth()) {
				// Calling next here advances the iterator. The top is only moved down to the
				// existing base when that does not pass the next interval's base. Only the first
				// overlap found is handled.
				if (!it.hasNext() || (it.next()).getBaseDepth() > baseDepth)  {
					topDepth = existing.getBaseDepth(); // revise topDepth
				}
				break;
			}
			if (baseDepth > existing.getTopDepth() && baseDepth < existing.getBaseDepth()) {
				// Steps back over the element just returned, so the following previous() yields
				// the interval above the overlapping one.
				it.previous(); //skip overlapping
				// The base is only moved up to the existing top when the interval above lies above
				// the new top, or when there is none.
				if (!it.hasPrevious() || it.previous().getTopDepth() < topDepth) {
					baseDepth = existing.getTopDepth(); // revise base depth
				}
				break;
			}
		}
		LithInterval.Builder builder = new LithInterval.Builder(db, topDepth, lith, baseDepth);
		SbugsCompoundEdit edit = addLithInterval(builder);
		edit.doEdits();
		return edit;
	}

	/**
	 * Fill the gap between two consecutive lithology intervals that contains
	 * depth with an interval of the given Lithology. Returns null if depth does
	 * not lie in such a gap.
	 * @param lith
	 * @param depth
	 * @return the performed edit, or null
	 * @throws SBPermissionException
	 */
	public AbstractUndoableEdit insertInterval(Lithology lith, double depth) throws SBException, SQLException, SBPermissionException {
		if (!canWrite(db, null)) {
			throw new SBPermissionException(getDeniedReason(db, "update lithology", "well", true));
		}
		assert !lith.isQual();
		LithInterval.Builder builder = null;
		LithInterval lastInterval = null;
		for (LithBase base : getLithIntervals()) {
			if (base instanceof LithInterval interval) {
				if (lastInterval == null) {
					lastInterval = interval;
				}
				else {
					// Only a strict gap between one interval's base and the next interval's top
					// qualifies. A depth exactly on a bound, above the first interval or below the
					// last yields null. If several gaps match, the last one found wins.
					if (depth > lastInterval.getBaseDepth() && depth < interval.getTopDepth()) {
						builder = new LithInterval.Builder(db, lastInterval.getBaseDepth(), lith, interval.getTopDepth());
					}
					lastInterval = interval;
				}
			}
		}
		if (builder == null) {
			return null;
		}
		SbugsCompoundEdit edit = addLithInterval(builder);
		edit.doEdits();
		return edit;
	}

	/**
	 * Update the lithology of a single lithology interval. The interval is deleted
	 * and re-added with the new lithology, so it is merged with an adjacent interval
	 * of the same lithology.
	 * @param interval
	 * @param newLithology
	 * @throws SBException 
	 * @throws SQLException 
	 * @throws SBPermissionException 
	 */
	public AbstractUndoableEdit updateLithInterval(LithInterval interval, Lithology newLithology) throws SBException, SQLException, SBPermissionException {
		if (!canWrite(db, null)) {
			throw new SBPermissionException(getDeniedReason(db, "update lithology", "well", true));
		}
		assert newLithology != null && !newLithology.isQual();
		// The deletion must be applied before the re-add, so the re-added interval does not see
		// the old one as a same-lithology neighbour or overlap it.
		LithBaseEdit deletion = new LithBaseEdit(interval, null);
		deletion.doEdit();
		SbugsCompoundEdit addition = addLithInterval(LithInterval.Builder.copyOf(interval, newLithology));
		addition.doEdits();
		SbugsCompoundEdit edit = new SbugsCompoundEdit("Update lithology");
		edit.addEdit(deletion);
		edit.addEdit(addition);
		return edit;
	}

	/**
	 * Move the lithology interval boundary at currentDepth to newDepth. Depths within
	 * 0.5 of an interval bound are taken as that bound. The possibilities are:
	 * <ul>
	 *     <li> no interval has a bound at currentDepth - null is returned.</li>
	 *     <li> one interval has a bound at currentDepth and newDepth lies outside it - an interval
	 *          of its lithology is added between currentDepth and newDepth.</li>
	 *     <li> otherwise the intervals sharing the boundary have their bound moved to newDepth.</li>
	 * </ul> 
	 * @param currentDepth
	 * @param newDepth
	 * @throws SQLException
	 * @throws InvalidFieldException 
	 */
	public SbugsCompoundEdit updateLithInterval(double currentDepth, double newDepth) throws SQLException, InvalidFieldException, SBPermissionException {
		if (!canWrite(db, null)) {
			throw new SBPermissionException(getDeniedReason(db, "update lithology", "well", true));
		}
		LithInterval above = null;
		LithInterval below = null;
		// Both the current and the new depth are matched to interval bounds within 0.5. newDepth
		// is snapped to a bound so that moving a boundary onto an existing one leaves no sliver.
		for (LithBase base : lithIntervals) {
			if (base instanceof LithInterval lith) {
				// A top at currentDepth marks the interval below the boundary. It takes
				// precedence, so one interval is never both above and below.
				if (Math.abs(lith.getTopDepth() - currentDepth) < 0.5) {
					below = lith;
				}
				else if (Math.abs(lith.getBaseDepth() - currentDepth) < 0.5) {
					above = lith;
				}
				if (Math.abs(lith.getTopDepth() - newDepth) < 0.5) {
					newDepth = lith.getTopDepth();
				}
				else if (Math.abs(lith.getBaseDepth() - newDepth) < 0.5) {
					newDepth = lith.getBaseDepth();
				}

			}
		}
		if (above == null && below == null) { // not on an interval boundary
			return null;
		}
		// A move that would pass the far bound of an adjoining interval is rejected rather than
		// letting that interval disappear.
		if (above != null && newDepth < above.getTopDepth()) {
			throw new InvalidFieldException("Cannot update lithology interval boundary: new depth obscures " + above);
		}
		if (below != null && newDepth > below.getBaseDepth()) {
			throw new InvalidFieldException("Cannot update lithology interval boundary: new depth obscures " + below);
		}
		SbugsCompoundEdit edit = new SbugsCompoundEdit("Edit lithology boundary");
		// With only one interval at the boundary and newDepth outside it, a new interval of that
		// lithology is added to fill the space, rather than the bound being moved.
		if (above == null ^ below == null) {
			LithInterval.Builder temp = null;
			if (above != null && (!(newDepth > above.getTopDepth()) || !(newDepth < above.getBaseDepth()))) {
				temp = new LithInterval.Builder(db, currentDepth, above.getLithology(), newDepth);
			}
			else if (below != null && (!(newDepth > below.getTopDepth()) || !(newDepth < below.getBaseDepth()))) {
				temp = new LithInterval.Builder(db, newDepth, below.getLithology(), currentDepth);
			}
			if (temp != null) {
				try {
					return addLithInterval(temp);
				}
				catch (SBException e) {
					throw new InvalidFieldException(e.getMessage());
				}
			}
		}

		// The edits are ordered so that, when performed, the interval shrinking to newDepth is
		// changed before the one growing toward it, which avoids a momentary overlap.
		if (newDepth < currentDepth) {
			// update base above
			if (above != null) {
				edit.addEdit(new LithBaseEdit(above, new LithInterval(db, above.getTopDepth(), newDepth, above.getLithology())));
			}
			if (below != null) {
				edit.addEdit(new LithBaseEdit(below, new LithInterval(db, newDepth, below.getBaseDepth(), below.getLithology())));
			}
		}
		else {
			// update top below
			if (below != null) {
				edit.addEdit(new LithBaseEdit(below, new LithInterval(db, newDepth, below.getBaseDepth(), below.getLithology())));
			}
			if (above != null) {
				edit.addEdit(new LithBaseEdit(above, new LithInterval(db, above.getTopDepth(), newDepth, above.getLithology())));
			}
		}
		return edit;
	}

	/**
	 * Fills every gap wider than 0.1 between consecutive non-qualifier intervals with the given
	 * lithology. Gaps of 0.1 or less are left as they are. The edits are performed before
	 * returning.
	 */
	public AbstractUndoableEdit fillLithIntervals(Lithology lithology) throws SBException, SQLException {
		assert lithology != null;
		SbugsCompoundEdit edit = new SbugsCompoundEdit("Fill lithology intervals with " + lithology.getDescr());
		LithInterval lastLith = null;
		for (LithBase base : lithIntervals) {
			// Any entry that is not a qualifier is assumed to be a LithInterval.
			if (base instanceof LithQualifier) {
				continue;
			}
			LithInterval interval = (LithInterval) base;
			if (lastLith == null) {
				lastLith = interval;
			}
			else {
				if (Math.abs(lastLith.getBaseDepth() - interval.getTopDepth()) > 0.1) {
					edit.addEdit(addLithInterval(new LithInterval.Builder(db, lastLith.getBaseDepth(), lithology, interval.getTopDepth())));
				}
				lastLith = interval;
			}
		}
		edit.doEdits();
		return edit;
	}

	/**
	 * An UndoableEdit that deals with changes (delete, insert, replace) in lithology
	 * intervals and qualifiers of this well. A null original means an insert, a null
	 * new one means a delete, and both non-null mean a replacement.
	 */
	class LithBaseEdit extends SbugsEdit {

		final LithBase originalLith;
		final LithBase newLith;
		final String presentationName;

		/**
		 * Construct a change to a lithology interval
		 * @param originalInterval
		 * @param newInterval
		 */
		private LithBaseEdit(LithBase originalInterval, LithBase newInterval) {
			this.originalLith = originalInterval;
			this.newLith = newInterval;
			String s;
			if (originalInterval != null && newInterval != null) {
				s = "update lithology interval";
			} else if (originalInterval != null) {
				s = "delete lithology (" + originalInterval.toString() + ")";
			} else {
				s = "new lithology (" + newInterval + ")";
			}
			presentationName = s;
		}

		@Override
		public void undo() {
			try {
				if (newLith != null) {
					deleteAction(newLith);
				}
				if (originalLith != null) {
					insertAction(originalLith);
				}
				// Changes are committed per edit. SQL or other errors are only reported, and the
				// undo state still advances.
				Well.this.db.commit();
				Well.this.setChanged();
				// Observers receive the interval now in place, or the removed one after a pure
				// insert is undone.
				Well.this.notifyObservers(originalLith != null ? originalLith : newLith);
			} catch (SQLException sql) {
				StackError.showStackError("SQLException in lith interval undo", sql);
			} catch (SBException sbe) {
				StackError.showStackError("Error in lith interval undo", sbe);
			}
			super.undo();
		}

		@Override
		public void redo() {
			try {
				if (originalLith != null) {
					deleteAction(originalLith);
				}
				if (newLith != null) {
					insertAction(newLith);
				}
				Well.this.db.commit();
				Well.this.setChanged();
				Well.this.notifyObservers(newLith != null ? newLith : originalLith);
			} catch (SQLException sql) {
				StackError.showStackError("SQLException in lith interval redo", sql);
			} catch (SBException sbe) {
				StackError.showStackError("Error in lith interval redo", sbe);
			}
			super.redo();

		}

		/**
		 * Delete the specified Lithbase and remove it from the list.
		 * @param lithBase
		 * @throws SQLException
		 * @throws SBException 
		 */
		private void deleteAction(LithBase lithBase) throws SQLException, SBException {
			lithBase.delete(Well.this.getWellID(), null);
			Well.this.lithIntervals.remove(lithBase);
		}

		/**
		 * Insert lithBase in the list and store it.
		 * @param lithBase
		 * @throws SQLException
		 */
		private void insertAction(LithBase lithBase) throws SQLException {
			// Marked as not stored so that store writes it again, since it may be a previously
			// deleted object being reinserted.
			lithBase.status = SbugsStatus.NOTSTORED;
			if (lithBase instanceof LithInterval) {
				Well.this.insertLithInterval((LithInterval) lithBase);
			}
			else if (lithBase instanceof LithQualifier) {
				Well.this.insertLithInterval((LithQualifier) lithBase);
			}
			lithBase.store(Well.this.getWellID());
		}

		/**
		 * Perform the edit.
		 * @throws SBException 
		 * @throws SQLException 
		 */
		public void doEdit() throws SBException, SQLException {
			redo();
		}

		@Override
		public String getPresentationName() {
			return presentationName;
		}
	}

}
