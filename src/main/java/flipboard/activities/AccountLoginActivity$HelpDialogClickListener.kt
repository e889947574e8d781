/*
 * Neutral-button listener for the login error dialog that opens the account help page. The help
 * URL is expanded through the flap API with the current user, then opened as a web page tagged
 * with the activity's navFrom.
 */
package flipboard.activities

import android.content.DialogInterface
import flipboard.gui.video.AlertDialogs
import flipboard.service.FlipboardManager
import flipboard.util.FlipboardIntents

class AccountLoginActivityHelpDialogClickListener(
        private val helpUrl: String,
        private val builder: AlertDialogs.AlertBuilder,
        private val activity: AccountLoginActivity,
        private val message: String) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface?, i: Int) {
        FlipboardManager.instance.run {
            FlipboardIntents.openWebPage(activity, null, flapApi.buildUrl(helpUrl, user), activity.navFrom)
        }
    }
}
