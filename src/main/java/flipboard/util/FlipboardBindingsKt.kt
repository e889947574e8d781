package flipboard.util

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.activities.FlipboardFragment
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.events.ReferralSource

fun View.getActivity(): FlipboardActivity {
    return DisplayUtil.findActivity(context) as FlipboardActivity
}

fun <T> d.f<T>.bindToView(bindable: View): d.f<T> {
    return a(ReferralSource.forView(bindable))
}

fun <T> d.f<T>.bindToActivity(bindable: FlipboardActivity): d.f<T> {
    return a(ReferralSource.forActivity(bindable))
}

fun <T> d.f<T>.bindToHost(bindable: FlipboardFragment): d.f<T> {
    return a(ReferralSource.forHost(bindable))
}
