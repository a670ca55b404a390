package model3.project;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;

import model3.Audit;
import model3.SBRestrictable;
import model3.SBdb;

import util.SB;
import util.SBPermissionException;
import util.listener.WeakListenerList;

/**
 * Extends com.valdetix.model3.project.WellList to add audit information
 * and to add the ability to observe changes to this well list.
 */
public class WellList extends com.valdetix.model3.project.WellList {

	/**
	 * Audit information for tracking authorship and when this WellList was last updated.
	 */
	private Audit audit;

	/**
	 * Observers are notified from update() only after the database change succeeds.
	 */
	private final WeakListenerList<WellListObserver> listeners = new WeakListenerList<>();

	public WellList(int wlID, int projID, String name, String descr, Audit audit) {
		super(wlID, projID, name, descr);
		// These checks run only when assertions are enabled. Otherwise invalid values pass
		// through.
		assert(wlID > 0);
		assert(name != null && !name.isEmpty());
		assert(audit != null);
		this.audit = audit;
	}

	public void setAudit(Audit audit) {
		this.audit = audit;
	}

	/**
	 * Adds a WellListObserver to this WellList.
	 * @param listener The observer to add.
	 */
	public void addListener(WellListObserver listener) {
		listeners.addListener(listener);
	}

	/**
	 * Removes a WellListObserver from this WellList.
	 * @param listener The observer to remove.
	 */
	public void deleteListener(WellListObserver listener) {
		listeners.deleteListener(listener);
	}

	/**
	 * @return All the WellListObserver in this WellList.
	 */
	public List<WellListObserver> getListeners() {
		return listeners.getListeners();
	}

	public Date getUpdated() {
		return audit.getUpdated();
	}

	/**
	 * Updates the name, description, and audit information in the database of this WellList, and
	 * this object only if the update is successful. This object can only be modified if the user that is currently
	 * logged in to the DB has write permissions per {@link SBRestrictable#canWrite(SBdb)}.
	 * @param name New name of the well list.
	 * @param descr New description of the well list.
	 * @throws SQLException If the database update fails.
	 * @throws SBPermissionException If write access is denied.
	 */
	public void update(SBdb sbdb, String name, String descr) throws SQLException, SBPermissionException {
		// An empty or null name is rejected before the permission check and before any database
		// access.
		if (name == null || name.isEmpty()) {
			throw new IllegalArgumentException("Attempt to change well list name to " + name);
		}
		// Check perms before doing anything
		if (!SBRestrictable.canWrite(sbdb)) {
			throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
		}
		// Update the well list name and description
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			// Update database values
			Audit temp = new Audit(audit);
			String sql = "UPDATE " + sbdb.DBTableName("WELLIST") + " SET name=" + SB.DBString(name) + ",descr=" + SB.DBString(descr) + "," +
					temp.sqlUpdate(sbdb, stmt, false) + " WHERE wellist_id=" + getID();
			stmt.executeUpdate(sbdb.modQuery(sql));
			setName(name);
			setDescription(descr);
			audit = temp;
		}
		// Listeners run after the statement is closed, and only when the update succeeded.
		listeners.getListeners().forEach(l -> l.wellListChanged(this));
	}

	/**
	 * Updates the audit tracking information only.
	 * @throws SQLException if the database update fails.
	 */
	public void updateAudit(SBdb sbdb) throws SQLException {
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			// Update database values
			Audit temp = new Audit(audit);
			// This path does no write-permission check and notifies no listeners, unlike update().
			String sql = "UPDATE " + sbdb.DBTableName("WELLIST") + " SET " + temp.sqlUpdate(sbdb, stmt, false) +
					" WHERE wellist_id=" + getID();
			stmt.executeUpdate(sbdb.modQuery(sql));
			audit = temp;
		}
	}

	/**
	 * Saves a new WellList to the database.
	 * @throws SQLException if the database insert fails.
	 * @throws IllegalStateException if the WellList has no name or an illegal ID.
	 * @throws SBPermissionException If write access is denied.
	 */
	public void store(SBdb sbdb) throws SQLException, SBPermissionException {
		if (getName() == null || getName().isEmpty()) {
			throw new IllegalStateException("Attempt to store well list with no name");
		}
		if (getID() <= 0) {
			throw new IllegalStateException("Attempt to store well list with illegal ID: " + getID());
		}
		if (!SBRestrictable.canWrite(sbdb)) {
			throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
		}
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			// The ID must already be set by the caller. The project ID is written as held and is
			// not checked here.
			String sql = "INSERT INTO " + sbdb.DBTableName("WELLIST") + " (wellist_id,proj_id,name,descr,"+ Audit.sqlFieldString() +
					") VALUES (" +
					getID() + "," + getProjID() + "," + SB.DBString(getName()) + "," + SB.DBString(getDescription()) + "," +
					audit.sqlInsert(sbdb, stmt) + ")";
			stmt.executeUpdate(sbdb.modQuery(sql));
		}
	}

	/**
	 * Deletes the well list and its members from the DB.
	 * @throws SBPermissionException If write access is denied.
	 */
	public void delete(SBdb sbdb) throws SQLException, SBPermissionException {
		if (!SBRestrictable.canWrite(sbdb)) {
			throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
		}
		// Member rows are deleted before the list row, so no member row is left pointing at a
		// removed list. If the second statement fails, the members are already gone.
		String sql = "DELETE FROM " + sbdb.DBTableName("WELLIST_MBR") + " WHERE wellist_id=" + getID();
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			stmt.executeUpdate(sbdb.modQuery(sql));
			sql = "DELETE FROM " + sbdb.DBTableName("WELLIST") + " WHERE wellist_id=" + getID();
			stmt.executeUpdate(sbdb.modQuery(sql));
		}
	}
}
