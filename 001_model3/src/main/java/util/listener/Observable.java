package util.listener;

/** An object that listeners of type L can register with. */
public interface Observable<L> {

    /**
     * AbstractPublisher ignores a listener that is already registered.
     */
    void registerListener(L l);

    void deleteListener(L l);
}
