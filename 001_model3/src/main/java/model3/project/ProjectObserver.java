package model3.project;

/**
 * Project observers get updates about a Project's state and content.
 */
public interface ProjectObserver {
	/**
	 * The Project name or description has been changed.
	 */
	default void projectDetailsChanged(Project project) {}

	/**
	 * A well list in this Project has added a new well or a well has been removed from some well lists.
	 * It is not possible to know the well list that was affected or which wells were added/removed.
	 */
	default void projectWellListsChanged(Project project) {}

	/**
	 * Convenience method that calls both projectDetailsChanged and projectWellListsChanged.
	 */
	default void projectChanged(Project project) {
		// Details listeners run before well-list listeners. An implementation overriding only one
		// of them still gets that one call.
		projectDetailsChanged(project);
		projectWellListsChanged(project);
	}
}
