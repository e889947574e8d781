/*
 * Ignores the emitted value and shows an OK-only alert with the accept-invite title and message,
 * but only while the activity is resumed.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity2
import flipboard.app.R
import rx.functions.Action1

internal class AcceptInviteAlertAction(private val activity: FlipboardActivity2) : Action1<Any?> {
    override fun call(o: Any?) {
        val dialogBuilder = createInviteDialog(R.string.accept_invite_alert_title, activity.getString(R.string.accept_invite_alert_message))
        dialogBuilder.setPositiveButton(R.string.ok_button)
        showDialogIfActive(activity, dialogBuilder)
    }
}
