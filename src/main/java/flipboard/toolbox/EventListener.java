/*
 * Callback that EventSource.EventNotifier calls once per message, passing its source as the
 * sender.
 */
package flipboard.toolbox;

/**
 * Receives the messages of an observed object.
 *
 * @param <E> the observed object that sends the message
 * @param <M> the message, usually an enum of event kinds
 * @param <A> the message's argument
 */
public interface EventListener<E, M, A> {
    void onEvent(E sender, M message, A arg);
}
