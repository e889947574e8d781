/*
 * Confirm-dialog listener that puts a like behind sign-in. The positive button launches
 * ServiceLoginActivity for a result, and that result decides between sending the like and clearing
 * the liked flag. The negative button also clears the flag.
 */
package flipboard.util

import android.app.Activity
import android.content.Intent
import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity2
import flipboard.activities.ServiceLoginActivity
import flipboard.gui.video.ConfirmDialogListener
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Answers the "sign in to like" prompt: on OK the service's sign-in screen opens, and the like is
 * performed once the user has an account for the service. Cancelling, or a sign-in that does not
 * end with an account, leaves the item unliked.
 */
class LoginDialogCallback(private val activity: FlipboardActivity2,
                          private val service: ConfigService,
                          private val item: FeedItem,
                          private val navFrom: String,
                          private val contentItem: FeedItem,
                          private val section: Section) : ConfirmDialogListener() {

    override fun onPositive(dialog: DialogFragment) {
        val i = Intent(activity, ServiceLoginActivity::class.java)
        i.putExtra("service", service.id)
        i.putExtra("viewSectionAfterSuccess", false)
        i.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialAction")
        // Request code 0 is passed, and the outcome reaches this listener object, which keeps
        // service, item and contentItem for when sign-in ends.
        activity.startActivityForResultWithCallback(i, 0, object : FlipboardActivity2.ActivityResultListener {
            override fun onActivityResult(resultCode: Int, data: Intent?) {
                // RESULT_OK alone is not enough: the shared user must also hold an account for
                // service.id. A completed screen without a linked account still falls to the else
                // branch.
                if (resultCode == Activity.RESULT_OK &&
                        FlipboardManager.instance.user.getAccountForService(service.id) != null) {
                    // The like goes out for contentItem, while the failure paths reset the flag on
                    // item.
                    SocialActions.performLike(service, contentItem, true, activity, section, navFrom)
                } else {
                    item.isLiked = false
                }
            }
        })
    }

    override fun onNegative(dialog: DialogFragment) {
        item.isLiked = false
    }
}
