/*
 * Runs when the accept-invite request completes. It saves the user, then either refreshes the
 * section and leaves the success dialog to InviteSectionObserver, or shows that dialog at once.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity2
import flipboard.model.Invite
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionUpdater
import rx.functions.Action0

class AcceptInviteAction internal constructor(private val section: Section, internal val activity: FlipboardActivity2, internal val invite: Invite) : Action0 {

    override fun call() {
        if (FlipboardManager.instance.isBarnes) {
            flipboard.io.ItemCache.clearAll()
            FlipboardManager.instance.user.reset()
        }

        FlipboardManager.instance.user.save()

        val hasNonCoverItems = section.items
                .any { Section.NotSectionCoverPredicate.invoke(it) }

        // The observer is registered before the refresh starts, so it cannot miss the end message.
        // It then removes itself and shows the success dialog.
        if (hasNonCoverItems) {
            section.addObserver(InviteSectionObserver(this))
            SectionUpdater.refreshSection(section, true)
        } else {
            showAcceptInviteSuccess(activity, this.invite)
        }
    }
}
