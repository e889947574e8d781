package flipboard.gui.section

import flipboard.activities.FlipboardActivity2
import flipboard.model.Invite
import flipboard.service.Section

/** Callers' name for the invite dialogs of SectionInvites.kt. */
object SectionInvites {
    /** The listener of the "create an account to accept" dialog: see AcceptInviteDialog.kt. */
    @JvmStatic
    fun AcceptInviteDialog(activity: FlipboardActivity2, invite: Invite, section: Section) =
            flipboard.gui.section.AcceptInviteDialog(activity, invite, section)

    /** A signed-in user accepts an invite through the accept confirmation. */
    @JvmStatic
    fun acceptInvite(activity: FlipboardActivity2, section: Section, invite: Invite) =
            showAcceptInviteConfirm(activity, section, invite)

    @JvmStatic
    fun promptRemoveSelfFromContributors(activity: FlipboardActivity2, section: Section) =
            flipboard.gui.section.promptRemoveSelfFromContributors(activity, section)
}
