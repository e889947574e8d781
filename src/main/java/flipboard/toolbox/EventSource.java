/*
 * Sends messages from one fixed source to a list of listeners. The list is copy-on-write, so each
 * notifyObservers loop walks a snapshot, and adding or removing an observer during a call affects
 * only later messages.
 */
package flipboard.toolbox;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Holder of {@link EventNotifier}, the observer list that an object sends its messages through. */
public final class EventSource {

    private EventSource() {
    }

    /**
     * The observers of one source. Each message goes to every observer registered at the time,
     * in the order they were added; an observer may remove itself while it is called.
     */
    public static class EventNotifier<S, M, A> {
        private final S source;
        private final List<EventListener<S, M, A>> observers = new CopyOnWriteArrayList<>();

        public EventNotifier(S source) {
            this.source = source;
        }

        /** Adds the observer; adding one that is already there does nothing. */
        public void addObserver(EventListener<S, M, A> observer) {
            // contains uses equals, so an observer equal to one already present is not added
            // again.
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }

        public void removeObserver(EventListener<S, M, A> observer) {
            // Removing an observer that isn't there does nothing.
            observers.remove(observer);
        }

        public void notifyObservers(M message, A arg) {
            for (EventListener<S, M, A> observer : observers) {
                // An observer that throws stops the loop, and the observers after it miss that
                // message.
                observer.onEvent(source, message, arg);
            }
        }

        public int observerCount() {
            return observers.size();
        }
    }
}
