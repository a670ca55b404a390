package util.listener;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the publishers that notify listeners of type L about changes to a subject S. Subclasses
 * record what changed and send it in notifyListeners.
 */
public abstract class AbstractPublisher<S, L> implements Observable<L>, Publisher {

    private final S subject;
    /**
     * Stays null until the first registration.
     */
    private List<L> listeners;

    protected AbstractPublisher(S subject) {
        this.subject = subject;
    }

    public S getSubject() {
        return subject;
    }

    /** A copy of the registered listeners, or null when none has been registered. */
    public List<L> getListeners() {
        // The copy lets callers iterate while listeners are registered or deleted.
        return listeners == null ? null : new ArrayList<>(listeners);
    }

    @Override
    public void registerListener(L l) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        // A listener that is already present, as judged by equals, is not added twice.
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    @Override
    public void deleteListener(L l) {
        if (listeners != null) {
            listeners.remove(l);
        }
    }
}
