package model3.project;

import java.util.List;

import model3.Well;

/**
 * Well list observers get updates about a Well List's state and content.
 */
public interface WellListObserver {
	/**
	 * The Well list name or description has been changed.
	 */
	void wellListChanged(WellList list);

	/**
	 * A well has been removed from this well list.
	 */
	void wellRemoved(Well well);

	/**
	 * Wells have been added to this well list.
	 */
	void wellsAdded(List<Well> wells);

	/**
	 * A well has been added to this well list.
	 */
	void wellAdded(Well well);
}
