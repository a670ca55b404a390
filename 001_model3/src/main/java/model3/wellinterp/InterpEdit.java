/*
 * Base of the undoable edits used by interpretation lists: it holds a presentation name fixed at
 * construction and makes subclasses return the item produced and the item from getNotifier.
 */
package model3.wellinterp;

import java.sql.SQLException;

import util.SbugsEdit;

public abstract class InterpEdit< T extends InterpItem > extends SbugsEdit {
    private final String presentationName;

    public InterpEdit(String presentationName) {
        this.presentationName = presentationName;
    }

    @Override
    public String getPresentationName() {
        return presentationName;
    }
    
    public abstract T getItem();
    
    public  abstract T getNotifier();
    
    /**
     * Hook for subclasses; does nothing by default.
     *
     * @throws SQLException
     */
    public void doCommitAndNotify() throws SQLException {

    }
    
}
