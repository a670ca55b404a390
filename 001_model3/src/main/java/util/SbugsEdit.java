package util;

import java.sql.SQLException;

import javax.swing.undo.AbstractUndoableEdit;

/**
 * An undoable change to the model. The edit is built first and performed by doEdit, usually
 * through SbugsCompoundEdit.doEdits; doEdit commonly runs redo, so redo must work on an edit that
 * has not been done yet. Subclasses do the work in undo and redo and then call super.undo() or
 * super.redo(), which here never refuse: an edit can be undone and redone for as long as it is
 * alive. Subclasses that know better override canUndo and canRedo.
 */
public abstract class SbugsEdit extends AbstractUndoableEdit {

    /**
     * Cleared only by die.
     */
    private boolean alive = true;

    /** Performs the change. */
    public abstract void doEdit() throws SBException, SQLException;

    /**
     * Empty, so a subclass's call to super.undo() never throws CannotUndoException.
     */
    @Override
    public void undo() {
    }

    @Override
    public void redo() {
    }

    @Override
    public boolean canUndo() {
        return alive;
    }

    @Override
    public boolean canRedo() {
        return alive;
    }

    @Override
    public void die() {
        // After this, canUndo and canRedo both return false.
        alive = false;
        super.die();
    }
}
