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
 * Extends com.valdetix.model3.project.Project to add audit information
 * and to add the ability to observe changes to this project.
 */
public class Project extends com.valdetix.model3.project.Project {

	/**
	 * Audit information for tracking authorship and when this Project was updated.
	 */
	private Audit audit;

	/**
	 * Observers are notified from update() only after the database change succeeds.
	 */
	private final WeakListenerList<ProjectObserver> listeners = new WeakListenerList<>();

	public Project(int projID, String name, String descr, Audit audit) {
		super(projID, name, descr);
		// These checks run only when assertions are enabled. Otherwise invalid values pass
		// through.
		assert(projID > 0);
		assert(name != null && !name.isEmpty());
		assert(audit != null);
		this.audit = audit;
	}

	/**
	 * Convenience method exposing the {@link Audit#getUpdated()} method.
	 * @return The date this Project was last updated.
	 */
	public Date getUpdated() {
		return audit.getUpdated();
	}

	/**
	 * Adds a ProjectObserver to this Project.
	 * @param listener The observer to add.
	 */
	public void addListener(ProjectObserver listener) {
		listeners.addListener(listener);
	}

	/**
	 * Removes a ProjectObserver from this Project.
	 * @param listener The observer to remove.
	 */
	public void deleteListener(ProjectObserver listener) {
		listeners.deleteListener(listener);
	}

	/**
	 * @return All the ProjectObserver in this Project.
	 */
	public List<ProjectObserver> getListeners() {
		return listeners.getListeners();
	}

	/**
	 * These overrides only delegate. They neither persist the value nor notify listeners; update()
	 * does both.
	 */
	@Override
	public void setName(String name) {
		super.setName(name);
	}

	@Override
	public void setDescription(String description) {
		super.setDescription(description);
	}

	public void setAudit(Audit audit) {
		this.audit = audit;
	}

	/**
	 * Updates the name, description, and audit information in the database of this Project and the name/description
	 * in this Object if the update is successful. This object can only be modified if the user that is currently
	 * logged in to the DB has write permissions per {@link SBRestrictable#canWrite(SBdb)}.
	 * @param sbdb The DB to which changes are to be written.
	 * @param name New name of the project.
	 * @param descr New description of the project.
	 * @throws SQLException If the database update fails.
	 * @throws SBPermissionException If write access is denied.
	 */
	public void update(SBdb sbdb, String name, String descr) throws SQLException, SBPermissionException {
		// An empty or null name is rejected before the permission check and before any database
		// access.
		if (name == null || name.isEmpty()) {
			throw new IllegalArgumentException("Attempt to change project name to " + name);
		}
		if (!SBRestrictable.canWrite(sbdb)) {
			throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
		}
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			// Update database values first; this object is only changed if that succeeds.
			Audit temp = new Audit(audit);
			String sql = "UPDATE " + sbdb.DBTableName("PROJECT") + " SET name=" + SB.DBString(name) + ",descr=" + SB.DBString(descr) + "," +
					temp.sqlUpdate(sbdb, stmt, false) + " WHERE proj_id=" + getID();
			stmt.executeUpdate(sbdb.modQuery(sql));
			// Update this objects values that have changed
			setName(name);
			setDescription(descr);
			audit = temp;
		}
		// Listeners run after the statement is closed, and only when the update succeeded, because
		// any exception skips this line.
		listeners.getListeners().forEach(l ->l.projectDetailsChanged(this));
	}

	/**
	 * Updates the tracking information only.
	 * @throws SQLException if the database update fails.
	 */
	public void updateAudit(SBdb sbdb) throws SQLException {
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			// Update database values first; this object is only changed if that succeeds.
			Audit temp = new Audit(audit);
			// This path does no write-permission check and notifies no listeners, unlike update().
			String sql = "UPDATE " + sbdb.DBTableName("PROJECT") + " SET " + temp.sqlUpdate(sbdb, stmt, false) +
					" WHERE proj_id=" + getID();
			stmt.executeUpdate(sbdb.modQuery(sql));
			audit = temp;
		}
	}

	/**
	 * Saves a new Project to the database.
	 * @throws SQLException if the database insert fails.
	 * @throws IllegalStateException if the Project has no name or an illegal ID.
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
			// The ID must already be set by the caller. The insert writes getID() explicitly, and
			// the checks above reject values of 0 or less.
			String sql = "INSERT INTO " + sbdb.DBTableName("PROJECT") + " (proj_id,name,descr," + Audit.sqlFieldString() +
					") VALUES (" +
					getID() + "," + SB.DBString(getName()) + "," + SB.DBString(getDescription()) + "," +
					audit.sqlInsert(sbdb, stmt) + ")";
			stmt.executeUpdate(sbdb.modQuery(sql));
		}
	}

	/**
	 * Deletes the project from the DB.
	 * @throws SQLException if the database delete fails.
	 * @throws SBPermissionException If write access is denied.
	 */
	public void delete(SBdb sbdb) throws SQLException, SBPermissionException {
		if (!SBRestrictable.canWrite(sbdb)) {
			throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
		}
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			// Only the project row is removed here. Rows that reference proj_id are not touched by
			// this method.
			String sql = "DELETE FROM " + sbdb.DBTableName("PROJECT") + " WHERE proj_id=" + getID();
			stmt.executeUpdate(sbdb.modQuery(sql));
		}
	}
}
