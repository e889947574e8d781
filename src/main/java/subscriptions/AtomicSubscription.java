/*
 * A Subscription that runs one action at most once, on its first unsubscribe. Once that happens,
 * the shared NO_OP sentinel replaces the action and marks the subscription as unsubscribed.
 */
package subscriptions;

import rx.Subscription;
import rx.functions.Action0;

import java.util.concurrent.atomic.AtomicReference;

public final class AtomicSubscription implements Subscription {

	static final Action0 NO_OP = new Action0() {
		@Override
		public final void call() {
		}
	};

	final AtomicReference<Action0> action;

	/**
	 * Starts with a null action, so unsubscribe only sets the sentinel and runs nothing.
	 */
	public AtomicSubscription() {
		super();
		action = new AtomicReference<Action0>();
	}

	private AtomicSubscription(Action0 a) {
		super();
		action = new AtomicReference<Action0>(a);
	}

	public static AtomicSubscription of(final Action0 a) {
		return new AtomicSubscription(a);
	}

	@Override
	public final boolean isUnsubscribed() {
		return action.get() == NO_OP;
	}

	@Override
	public final void unsubscribe() {
		if (action.get() != NO_OP) {
			// getAndSet makes sure that when threads race, only the thread that swapped out the
			// real action calls it.
			Action0 a = action.getAndSet(NO_OP);
			if (a != null && a != NO_OP) {
				a.call();
			}
		}
	}
}
