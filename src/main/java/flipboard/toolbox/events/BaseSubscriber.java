/*
 * Extends RxJava 1's Subscriber with empty onNext, onError and onCompleted. Because onError is
 * empty, an error ends the subscription without being reported or rethrown.
 */
package flipboard.toolbox.events;

import rx.Subscriber;

/**
 * A subscriber that does nothing with what it receives: for subscribing only for an
 * Observable's side effects, or as the base of a subscriber that overrides just the
 * callbacks it needs.
 */
public class BaseSubscriber<T> extends Subscriber<T> {

    @Override
    public void onNext(T t) {
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onCompleted() {
    }
}
