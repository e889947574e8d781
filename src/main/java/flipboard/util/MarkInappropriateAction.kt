/*
 * Rx action for a successful report: it ignores the response value and shows a thank-you success
 * toast in the activity.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity2
import flipboard.app.R
import flipboard.gui.Toaster
import rx.functions.Action1

/**
 * Thanks the user once a report has been accepted by the server.
 */
class MarkInappropriateAction(private val activity: FlipboardActivity2) : Action1<Any?> {
    override fun call(response: Any?) {
        Toaster.showSuccess(activity, activity.getString(R.string.thank_you_feedback))
    }
}
