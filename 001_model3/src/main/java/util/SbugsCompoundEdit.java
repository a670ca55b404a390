package util;

import java.sql.SQLException;

import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

/**
 * A group of edits that is undone and redone as one step. doEdits performs the contained edits in
 * the order they were added. While the group is still in progress (before end), undo rolls back
 * the edits applied so far, so a caller can abandon a group after a failure.
 */
public class SbugsCompoundEdit extends CompoundEdit {

    private final String presentationName;

    /** Number of edits completed by a doEdits run that did not finish, or -1 when none is pending. */
    private int applied = -1;

    public SbugsCompoundEdit(String presentationName) {
        this.presentationName = presentationName;
    }

    /**
     * Performs every contained edit in insertion order: SbugsEdit.doEdit, or doEdits for a nested
     * group. Other edits are taken as already applied.
     */
    public void doEdits() throws SBException, SQLException {
        // Set before the loop, so if an edit throws, applied holds the number completed and undo
        // rolls back only those.
        applied = 0;
        for (UndoableEdit edit : edits) {
            if (edit instanceof SbugsEdit e) {
                e.doEdit();
            } else if (edit instanceof SbugsCompoundEdit ce) {
                ce.doEdits();
            }
            // Not reached for an edit that throws, so the failing edit is not counted.
            applied++;
        }
        // Reset only when every edit succeeded.
        applied = -1;
    }

    /** While in progress: true when some contained edit can be undone. */
    @Override
    public boolean canUndo() {
        // CompoundEdit refuses undo while in progress. This override lets a group that failed be
        // rolled back before end.
        if (isInProgress()) {
            return hasUndoableEdit();
        }
        return super.canUndo();
    }

    /** While in progress: true when there are applied edits to roll back. */
    @Override
    public boolean canRedo() {
        if (isInProgress()) {
            return hasUndoableEdit();
        }
        return super.canRedo();
    }

    /** While in progress, rolls back the applied edits, last first; otherwise undoes the whole group. */
    @Override
    public void undo() throws CannotUndoException {
        if (isInProgress()) {
            // -1 means no failed run is pending, so every added edit is rolled back.
            int n = applied < 0 ? edits.size() : applied;
            // a nested group that failed part way rolls back the edits it did apply
            if (n < edits.size() && edits.get(n) instanceof SbugsCompoundEdit) {
                // For example with three edits where the second, a nested group, failed: applied
                // is 1 and n becomes 2, so the nested group rolls back what it applied.
                n++;
            }
            for (int i = n - 1; i >= 0; i--) {
                UndoableEdit edit = edits.get(i);
                // Edits that cannot undo are skipped rather than failing the rollback.
                if (edit.canUndo()) {
                    edit.undo();
                }
            }
        } else {
            // After end, CompoundEdit undoes every edit, last first.
            super.undo();
        }
    }

    private boolean hasUndoableEdit() {
        for (UndoableEdit edit : edits) {
            if (edit.canUndo()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getPresentationName() {
        return presentationName;
    }

    @Override
    public String getUndoPresentationName() {
        return "Undo " + presentationName;
    }

    @Override
    public String getRedoPresentationName() {
        return "Redo " + presentationName;
    }
}
