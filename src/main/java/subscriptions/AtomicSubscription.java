package subscriptions;

import reactive.Subscription;
import reactive.functions.Action;

import java.util.concurrent.atomic.AtomicReference;

public final class AtomicSubscription implements Subscription {

	/**
	 * Sentinel action. Once it is stored, the subscription reports unsubscribed and never runs an
	 * action again.
	 */
	static final Action NO_OP = new Action() {
		@Override
		public final void call() {
		}
	};

	final AtomicReference<Action> action;

	/**
	 * Starts with a null action, so unsubscribe only marks it done.
	 */
	public AtomicSubscription() {
		super();
		action = new AtomicReference<Action>();
	}

	private AtomicSubscription(Action a) {
		super();
		action = new AtomicReference<Action>(a);
	}

	public static AtomicSubscription of(final Action a) {
		return new AtomicSubscription(a);
	}

	@Override
	public final boolean isUnsubscribed() {
		return action.get() == NO_OP;
	}

	@Override
	public final void unsubscribe() {
		if (action.get() != NO_OP) {
			// getAndSet lets only one caller, across racing threads, see the real action. That
			// makes the action run at most once.
			Action a = action.getAndSet(NO_OP);
			if (a != null && a != NO_OP) {
				a.call();
			}
		}
	}
}
