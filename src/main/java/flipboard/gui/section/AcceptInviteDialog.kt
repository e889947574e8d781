/*
 * Confirm-dialog listener that asks the user to log in before accepting an invite. A successful
 * login leads on to the accept confirmation dialog.
 */
package flipboard.gui.section

import android.app.Activity
import android.support.v4.app.DialogFragment
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity2
import flipboard.gui.video.ConfirmDialogListener
import flipboard.model.Invite
import flipboard.service.Section

class AcceptInviteDialog(
        private val activity: FlipboardActivity2,
        private val invite: Invite,
        private val section: Section)
    : ConfirmDialogListener() {

    override fun onPositive(dialog: DialogFragment) {
        // The login result callback acts only on RESULT_OK. Any other result code does nothing.
        AccountLoginActivity.startForLoginResult(this.activity, false, false, "invite",
                10026, false,
                { resultCode, _ ->
                    if (resultCode == Activity.RESULT_OK) {
                        // Successfully logged in, redirect to accept invite
                        showAcceptInviteConfirm(this.activity, this.section, this.invite)
                    }
                })
    }

    override fun onNegative(dialog: DialogFragment) {
        // Declining closes the activity only when the section has no items. When it has items, the
        // user stays on it.
        if (!section.hasItems) {
            activity.finish()
        }
    }

}
