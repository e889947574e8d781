package subscriptions;

import rx.Subscription;
import rx.subscriptions.SerialSubscription;

public final class SubscriptionWrapper implements Subscription {

	/**
	 * Public so callers can reach the SerialSubscription. Both Subscription methods forward to it.
	 */
	public final SerialSubscription delegate = new SerialSubscription();

	@Override
	public final boolean isUnsubscribed() {
		return delegate.isUnsubscribed();
	}

	@Override
	public final void unsubscribe() {
		delegate.unsubscribe();
	}
}
