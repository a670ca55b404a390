package util.listener;

/** Sends any outstanding notifications to its listeners. */
public interface Publisher {

    /**
     * AbstractPublisher leaves this to its subclasses.
     */
    void notifyListeners();
}
