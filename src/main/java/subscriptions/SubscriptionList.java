package subscriptions;

import rx.Subscription;
import rx.subscriptions.SerialSubscription;

public final class SubscriptionList implements Subscription {

	final SerialSubscription delegate = new SerialSubscription();

	@Override
	public final boolean isUnsubscribed() {
		return delegate.isUnsubscribed();
	}

	@Override
	public final void unsubscribe() {
		delegate.unsubscribe();
	}

	/**
	 * Null is rejected here. Any other s is passed to the delegate's set.
	 */
	public final void add(final Subscription s) {
		if (s == null) {
			throw new IllegalArgumentException("Subscription can not be null");
		}
		delegate.set(s);
	}
}
