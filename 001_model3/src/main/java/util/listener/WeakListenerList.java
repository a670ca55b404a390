package util.listener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Listeners held by weak references, so registering does not keep a listener alive. Listeners that
 * have been collected are dropped.
 */
public class WeakListenerList<L> {

    private final List<WeakReference<L>> listeners = new ArrayList<>();

    public synchronized void addListener(L l) {
        for (WeakReference<L> ref : listeners) {
            // Compares by identity, not equals, so two equal but distinct listeners are both kept.
            if (ref.get() == l) {
                return;
            }
        }
        listeners.add(new WeakReference<>(l));
    }

    public synchronized void deleteListener(L l) {
        // Collected listeners are dropped on the way.
        listeners.removeIf(ref -> ref.get() == null || ref.get() == l);
    }

    /** The live listeners, in the order added. */
    public synchronized List<L> getListeners() {
        listeners.removeIf(ref -> ref.get() == null);
        List<L> live = new ArrayList<>();
        for (WeakReference<L> ref : listeners) {
            // Read once: the referent may be collected after the purge above, hence the null
            // check.
            L l = ref.get();
            if (l != null) {
                live.add(l);
            }
        }
        return live;
    }

    public Stream<L> stream() {
        return getListeners().stream();
    }

    /** Calls the action on each live listener. */
    public void notify(Consumer<? super L> action) {
        // Runs on a copy outside the lock, so an action may add or delete listeners.
        getListeners().forEach(action);
    }
}
