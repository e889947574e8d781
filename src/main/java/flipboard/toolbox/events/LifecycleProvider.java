/*
 * Lets ReferralSource.bindToLifecycle obtain a lifecycle stream without knowing the concrete
 * activity or fragment class.
 */
package flipboard.toolbox.events;

import rx.Observable;

/**
 * An activity or fragment that publishes its lifecycle: an activity emits RxLifecycle
 * ActivityEvents, a fragment FragmentEvents.
 */
public interface LifecycleProvider {
    Observable<?> lifecycle();
}
