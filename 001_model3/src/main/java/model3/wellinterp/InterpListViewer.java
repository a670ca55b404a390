package model3.wellinterp;

/**
 * Read-only view of the items of an interpretation list, by row.
 */
public interface InterpListViewer {
    /**
     * Row-indexed counterpart of size(); callers read items by position.
     */
    InterpItem get(int row);
    int size();
}
