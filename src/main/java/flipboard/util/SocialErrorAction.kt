/*
 * An RxJava 1 error callback that ignores the Throwable's details and always shows the generic
 * try-again-later error toast over the given activity.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity2
import flipboard.app.R
import flipboard.gui.Toaster
import rx.functions.Action1

/**
 * Tells the user that a social action (such as a report) failed.
 */
class SocialErrorAction(private val activity: FlipboardActivity2) : Action1<Throwable> {
    override fun call(error: Throwable) {
        Toaster.showError(activity, activity.getString(R.string.please_try_again_later))
    }
}
