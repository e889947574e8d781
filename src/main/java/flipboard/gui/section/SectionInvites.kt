/*
 * Builds and shows the invite and contributor dialogs. promptRemoveSelfFromContributors hands off
 * to RemoveContributorDialog. showAcceptInviteConfirm sends the accept request; its completion
 * runs AcceptInviteAction and each emitted value runs AcceptInviteAlertAction. The last two
 * helpers build a message dialog with an optional title and show it only on a resumed activity.
 */
package flipboard.gui.section

import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity2
import flipboard.app.R
import flipboard.gui.video.AlertDialogBuilder
import flipboard.gui.video.ConfirmDialogListener
import flipboard.model.Invite
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.events.BaseSubscriber
import flipboard.toolbox.usage.UsageEvent
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

fun promptRemoveSelfFromContributors(activity: FlipboardActivity2, section: Section) {
    val magazineId = section.tocSection.remoteid
    // Makes sure the id carries the auth/ prefix exactly once. For example, "abc" becomes
    // "auth/abc", while "auth/abc" is kept as is.
    val magazineTarget = if (magazineId.startsWith("auth/")) magazineId else "auth/$magazineId"

    val magazine = FlipboardManager.instance.user.getMagazine(magazineTarget)
    // Returns without a dialog when the user has no such magazine or it has no target. The
    // listener gets the magazine's own target, not the computed one.
    val magazineTarget2 = magazine?.magazineTarget ?: return

    // Nothing is shown unless the current user is among the contributors; a null contributor list
    // also returns.
    val contributor = section.contributors
            ?.firstOrNull { it.userid == FlipboardManager.instance.user.userId } ?: return

    val dialogBuilder = AlertDialogBuilder()
    dialogBuilder.setTitle(R.string.action_sheet_remove_self_from_contributors)

    val message = activity.getString(R.string.remove_self_from_contributors_alert_message_format)
    dialogBuilder.setMessage(String.format(message, section.displayTitle))

    dialogBuilder.setPositiveButton(R.string.remove_button)
    dialogBuilder.setNegativeButton(R.string.cancel_button)

    dialogBuilder.setListener(RemoveContributorDialog(activity, section, magazineTarget2, contributor, magazine))
    dialogBuilder.show(activity, "remove_self_from_contributors")
}

fun showAcceptInviteConfirm(activity: FlipboardActivity2, section: Section, invite: Invite) {
    val dialogBuilder = AlertDialogBuilder()

    val inviteFormat = activity.getString(R.string.confirm_accept_invite_prompt_title_format)
    dialogBuilder.setTitle(StringFormatter.format(inviteFormat, invite.authorDisplayName, invite.title))

    dialogBuilder.setPositiveButton(R.string.accept_button)
    dialogBuilder.setNegativeButton(R.string.cancel_button)

    dialogBuilder.setListener(object : ConfirmDialogListener() {
        // Set once Accept is tapped, so that onDismiss does not close the activity for an accepted
        // invite.
        private var accepted = false

        override fun onPositive(dialog: DialogFragment) {
            UsageEvent.create(UsageEvent.EventAction.accept_contributor_invite, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
                    .set(UsageEvent.CommonEventData.magazine_id, invite.magazineTarget)
                    .submit()

            // The request runs on the io scheduler and delivers to the main thread, where both
            // actions build dialogs.
            FlipboardManager.instance.flapClient2.client.acceptInviteToContribute(invite.magazineTarget, invite.inviteToken)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnCompleted(AcceptInviteAction(section, activity, invite))
                    .doOnNext(AcceptInviteAlertAction(activity))
                    .subscribe(BaseSubscriber())
            accepted = true
        }

        override fun onDismiss(dialog: DialogFragment) {
            if (!accepted) {
                // A dismissal without accepting closes the activity only when the section has no
                // items.
                if (!section.hasItems) {
                    activity.finish()
                }
            }
        }
    })
    dialogBuilder.show(activity.supportFragmentManager, "accept_invite")
}

fun showAcceptInviteSuccess(activity: FlipboardActivity2, invite: Invite) {
    val message = activity.getString(R.string.accept_invite_success_message)
    val dialogBuilder = createInviteDialog(0, StringFormatter.format(message, invite.title))
    dialogBuilder.setPositiveButton(R.string.accept_invite_success_action_button)
    showDialogIfActive(activity, dialogBuilder)
}

fun createInviteDialog(titleRes: Int, message: String): AlertDialogBuilder {
    val dialogBuilder = AlertDialogBuilder()
    dialogBuilder.setMessage(message)
    // A non-positive titleRes means no title. For example, showAcceptInviteSuccess passes 0 to get
    // a message-only dialog.
    if (titleRes > 0) {
        dialogBuilder.setTitle(titleRes)
    }
    return dialogBuilder
}

fun showDialogIfActive(activity: FlipboardActivity2, dialogBuilder: AlertDialogBuilder) {
    // The dialog is skipped, not queued, when the activity is not resumed, so a late network
    // callback shows nothing.
    if (activity.isResumed) {
        dialogBuilder.show(activity.supportFragmentManager, "accept_invite")
    }
}
