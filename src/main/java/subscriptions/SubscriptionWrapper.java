package subscriptions;

import reactive.Subscription;
import reactive.internal.subscriptions.SafeSubscription;

public final class SubscriptionWrapper implements Subscription {

	/**
	 * Public so callers can reach the SafeSubscription. Both Subscription methods forward to it.
	 */
	public final SafeSubscription delegate = new SafeSubscription();

	@Override
	public final boolean isUnsubscribed() {
		return delegate.isUnsubscribed();
	}

	@Override
	public final void unsubscribe() {
		delegate.unsubscribe();
	}
}
