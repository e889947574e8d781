package subscriptions;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public final class SubscriptionList implements Subscription {

	final CompositeSubscription delegate = new CompositeSubscription();

	@Override
	public final boolean isUnsubscribed() {
		return delegate.isUnsubscribed();
	}

	@Override
	public final void unsubscribe() {
		delegate.unsubscribe();
	}

	/**
	 * Null is rejected here. Any other s is added to the delegate, beside the ones added before.
	 */
	public final void add(final Subscription s) {
		if (s == null) {
			throw new IllegalArgumentException("Subscription can not be null");
		}
		delegate.add(s);
	}
}
