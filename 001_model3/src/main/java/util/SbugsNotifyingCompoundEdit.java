package util;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * A compound edit that notifies one observable after the whole group is undone or redone, so the
 * contained edits need not notify each time.
 */
public class SbugsNotifyingCompoundEdit extends SbugsCompoundEdit {

    private final SBObservable observable;
    private final Object arg;

    public SbugsNotifyingCompoundEdit(String presentationName, SBObservable observable, Object arg) {
        super(presentationName);
        this.observable = observable;
        this.arg = arg;
    }

    @Override
    public void undo() throws CannotUndoException {
        // Notifies only after the whole group is undone. When super.undo throws, nobody is
        // notified.
        super.undo();
        notifyObservable();
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        notifyObservable();
    }

    private void notifyObservable() {
        // Must come first; notifyObservers does nothing unless the object is marked changed.
        observable.setChanged();
        observable.notifyObservers(arg);
    }
}
