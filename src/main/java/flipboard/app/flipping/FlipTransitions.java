/*
 * Holds one process-wide subject that FlipView posts to when a drag or animated turn starts, when
 * a release commits to its target, and on each return to IDLE; observers subscribe through
 * events().
 */
package flipboard.app.flipping;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * App-wide stream of page flip events, posted by the flipping views: a flip starting, a released
 * flip that will complete, and the flipper coming to rest.
 */
public final class FlipTransitions {

    public enum EventType {
        FLIP_STARTED,
        FLIP_WILL_COMPLETE,
        FLIPS_IDLE
    }

    public static final class Event {
        public final EventType type;
        /** The page the flipper shows (or is flipping to, for FLIP_WILL_COMPLETE). */
        public final int index;

        public Event(EventType type, int index) {
            this.type = type;
            this.index = index;
        }
    }

    /**
     * Subscribers of the PublishSubject see only events posted after they subscribe; the
     * SerializedSubject wrapper lets post be called from any thread without overlapping onNext
     * calls.
     */
    private static final Subject<Event, Event> events = new SerializedSubject<>(PublishSubject.<Event>create());

    private FlipTransitions() {
    }

    public static Observable<Event> events() {
        return events;
    }

    public static void post(EventType type, int index) {
        events.onNext(new Event(type, index));
    }
}
