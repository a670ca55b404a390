package util;

import java.util.Observable;

/**
 * Observable base of the model objects. setChanged is public so that an undo edit can mark the
 * object it changed before notifying its observers.
 */
@SuppressWarnings("deprecation")
public class SBObservable extends Observable {

    /**
     * Observable.setChanged is protected. Making it public lets other classes mark the object,
     * without which notifyObservers does nothing.
     */
    @Override
    public synchronized void setChanged() {
        super.setChanged();
    }
}
