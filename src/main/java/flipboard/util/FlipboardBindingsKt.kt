/*
 * Kotlin extensions for views and Rx observables. getActivity resolves a view's context to
 * FlipboardActivity2, and the bind functions tie an observable to a view, activity or fragment
 * lifecycle through ReferralSource.bindToLifecycle.
 */
package flipboard.util

import android.view.View
import flipboard.activities.FlipboardActivity2
import flipboard.activities.FlipboardFragment
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.events.ReferralSource

fun View.getActivity(): FlipboardActivity2 {
    // The cast throws ClassCastException when the resolved activity is not a FlipboardActivity2.
    return DisplayUtil.getActivity(context) as FlipboardActivity2
}

fun <T> rx.Observable<T>.bindToView(bindable: View): rx.Observable<T> {
    return compose(ReferralSource.bindToLifecycle(bindable))
}

fun <T> rx.Observable<T>.bindToActivity(bindable: FlipboardActivity2): rx.Observable<T> {
    return compose(ReferralSource.bindToLifecycle(bindable))
}

fun <T> rx.Observable<T>.bindToHost(bindable: FlipboardFragment): rx.Observable<T> {
    return compose(ReferralSource.bindToLifecycle(bindable))
}
