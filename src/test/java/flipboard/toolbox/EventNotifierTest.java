/*
 * Exercises EventSource.EventNotifier, which passes each notification to its registered
 * EventListeners along with the sender given to its constructor. The listener "once" removes
 * itself inside its first callback, while the notifier is still delivering that message. The
 * listener "always" is registered twice.
 */
package flipboard.toolbox;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EventNotifierTest {

    @Test
    public void everyObserverGetsTheMessageOnceEvenWhenOneRemovesItself() {
        final List<String> calls = new ArrayList<>();
        final EventSource.EventNotifier<String, String, Integer> notifier = new EventSource.EventNotifier<>("src");
        EventListener<String, String, Integer> once = new EventListener<String, String, Integer>() {
            @Override
            public void onEvent(String sender, String message, Integer arg) {
                calls.add("once:" + sender + ":" + message + ":" + arg);
                notifier.removeObserver(this);
            }
        };
        EventListener<String, String, Integer> always = new EventListener<String, String, Integer>() {
            @Override
            public void onEvent(String sender, String message, Integer arg) {
                calls.add("always:" + message);
            }
        };
        notifier.addObserver(once);
        notifier.addObserver(always);
        // This second add of the same listener has no effect: the expected output has one "always"
        // line per message.
        notifier.addObserver(always);
        notifier.notifyObservers("m1", 1);
        notifier.notifyObservers("m2", 2);
        // The expected list shows that "once" saw only m1, that the sender "src" and the argument
        // reach the listener, and that a removal during delivery did not make "always" miss m1.
        assertEquals("[once:src:m1:1, always:m1, always:m2]", calls.toString());
    }
}
