/*
 * Gives subclasses an observer list by delegating to an EventSource.EventNotifier that is built
 * with the subclass itself as the sender. Adding, removing, counting and notifying all forward to
 * that one notifier.
 */
package flipboard.toolbox;

/**
 * Base of an object that observers can listen to: subclasses send messages with
 * {@link #notify(Object, Object)}, and each observer gets (this, message, argument).
 */
public abstract class Notifier<S, M, A> {

    /**
     * The unchecked cast assumes S is the subclass's own type, because this object is the sender
     * every observer receives.
     */
    @SuppressWarnings("unchecked")
    private final EventSource.EventNotifier<S, M, A> observers = new EventSource.EventNotifier<>((S) this);

    public void addObserver(EventListener<S, M, A> observer) {
        observers.addObserver(observer);
    }

    public void removeObserver(EventListener<S, M, A> observer) {
        observers.removeObserver(observer);
    }

    public int observerCount() {
        return observers.observerCount();
    }

    /** Sends the message to every observer, on the calling thread. */
    public void notify(M message, A arg) {
        observers.notifyObservers(message, arg);
    }
}
