/*
 * Factories for subscriptions. empty() returns one shared instance that always reports itself
 * unsubscribed and does nothing. create() wraps an action so that it runs at most once, on the
 * first unsubscribe.
 */
package subscriptions;

import rx.Subscription;
import rx.functions.Action0;

public final class Subscriptions {

	private static final EmptySubscription EMPTY = new EmptySubscription();

	public static Subscription empty() {
		return EMPTY;
	}

	public static Subscription create(final Action0 action) {
		return AtomicSubscription.of(action);
	}

	static final class EmptySubscription implements Subscription {

		@Override
		public final void unsubscribe() {
		}

		@Override
		public final boolean isUnsubscribed() {
			return true;
		}

	}
}
