package flipboard.gui.section

import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.EventListener

/**
 * When you accept an invite to contribute, we refresh the section and then show a dialog that tells you
 * that the magazine has been added.
 */
internal class InviteSectionObserver(private val action: AcceptInviteAction) : EventListener<Section, Section.SectionMessage, Any> {
    /**
     * Waits for the end message of the refresh and ignores all other section messages.
     */
    override fun onEvent(observable: Section, message: Section.SectionMessage, arg: Any?) {
        val section = observable as Section
        val msg = message as Section.SectionMessage
        if (!msg.isEndMessage()) {
            return
        }

        // Removed before showing the dialog so that a later refresh doesn't show the success
        // dialog a second time.
        section.removeObserver(this)

        // Section events may arrive off the main thread, so the dialog is posted to the UI thread.
        FlipboardManager.instance.runOnUiThread { showAcceptInviteSuccess(action.activity, action.invite) }
    }
}
