/*
 * Picks an RxLifecycle transformer for the owner of a stream. The provider overload decides with
 * an instanceof check and casts the lifecycle stream to match, while the View overload delegates
 * directly. Callers pass the result to compose before subscribing, since events before the
 * subscription cannot be matched.
 */
package flipboard.toolbox.events;

import android.app.Activity;
import android.view.View;

import com.trello.rxlifecycle.LifecycleTransformer;
import com.trello.rxlifecycle.android.ActivityEvent;
import com.trello.rxlifecycle.android.FragmentEvent;
import com.trello.rxlifecycle.android.RxLifecycleAndroid;

import rx.Observable;

/**
 * Transformers (for Observable.compose) that end a stream with the lifecycle of what it was
 * started for: an activity's stream completes at the event matching the one it was subscribed in
 * (created → destroyed, started → stopped, resumed → paused), a fragment's likewise, and a view's
 * when the view is detached from its window.
 */
public final class ReferralSource {

    private ReferralSource() {
    }

    /** Binds to the activity's or fragment's lifecycle. */
    @SuppressWarnings("unchecked")
    public static <T> LifecycleTransformer<T> bindToLifecycle(LifecycleProvider provider) {
        Observable<?> lifecycle = provider.lifecycle();
        // Any provider that is not an Activity is treated as a fragment. Its lifecycle() must then
        // emit FragmentEvents, since the cast is unchecked and a wrong event type would only fail
        // when the events are read.
        if (provider instanceof Activity) {
            return RxLifecycleAndroid.bindActivity((Observable<ActivityEvent>) lifecycle);
        }
        return RxLifecycleAndroid.bindFragment((Observable<FragmentEvent>) lifecycle);
    }

    /** Binds to the view: the stream ends when the view is detached from its window. */
    public static <T> LifecycleTransformer<T> bindToLifecycle(View view) {
        return RxLifecycleAndroid.bindView(view);
    }
}
