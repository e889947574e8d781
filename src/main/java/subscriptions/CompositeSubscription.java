/*
 * A Subscription that holds a set of child subscriptions. Unsubscribing it unsubscribes every
 * child, and it stays unsubscribed. Any child added afterward is unsubscribed immediately. remove
 * also unsubscribes the child it took out.
 */
package subscriptions;

import rx.Subscription;
import rx.exceptions.Exceptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class CompositeSubscription implements Subscription {

	private Set<Subscription> subscriptions;

	private volatile boolean unsubscribed;

	@Override
	public final boolean isUnsubscribed() {
		return unsubscribed;
	}

	public final void add(final Subscription s) {
		// A child that is already unsubscribed is never stored.
		if (s.isUnsubscribed()) {
			return;
		}
		if (!unsubscribed) {
			synchronized (this) {
				// Checked again under the lock, because unsubscribe may have run after the first
				// check.
				if (!unsubscribed) {
					if (subscriptions == null) {
						// The set is created on first use. Because it is a HashSet, adding the
						// same child twice stores it once.
						subscriptions = new HashSet<Subscription>(4);
					}
					subscriptions.add(s);
					return;
				}
			}
		}
		// Reached only when the composite is already unsubscribed.
		s.unsubscribe();
	}

	public final void remove(final Subscription s) {
		if (unsubscribed) {
			return;
		}
		boolean unsubscribe;
		synchronized (this) {
			if (unsubscribed || subscriptions == null) {
				return;
			}
			// Only a child that was actually present gets unsubscribed.
			unsubscribe = subscriptions.remove(s);
		}
		if (!unsubscribe) {
			return;
		}
		s.unsubscribe();
	}

	@Override
	public final void unsubscribe() {
		if (unsubscribed) {
			return;
		}
		Collection<Subscription> s;
		synchronized (this) {
			if (unsubscribed) {
				return;
			}
			// The set is detached under the lock, and the children are unsubscribed outside it.
			unsubscribed = true;
			s = subscriptions;
			subscriptions = null;
		}
		if (s == null) {
			return;
		}
		// Every child is unsubscribed even if some throw. The collected errors are thrown together
		// after the loop.
		List<Throwable> errors = null;
		for (Subscription subscription : s) {
			try {
				subscription.unsubscribe();
			} catch (Throwable e) {
				if (errors == null) {
					errors = new ArrayList<Throwable>();
				}
				errors.add(e);
			}
		}
		Exceptions.throwIfAny(errors);
	}
}
