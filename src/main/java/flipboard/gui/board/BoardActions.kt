package flipboard.gui.board

import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity2
import flipboard.app.R
import flipboard.gui.Toaster
import flipboard.gui.video.AlertDialogBuilder
import flipboard.gui.video.ConfirmDialogListener
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSessionManager
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.events.BaseSubscriber
import flipboard.toolbox.observeMainThread
import flipboard.toolbox.subscribeIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet
import flipboard.util.bindToActivity

/**
 * What the user can do to a board (a section built from topics) and to the franchises shown in
 * one: delete it, edit or personalize its topics, hide a franchise.
 */
object BoardActions {

    /**
     * Asks whether to delete the board. On yes the board is deleted on the server; once that
     * succeeded the user stops following its section. A board without an id cannot be deleted.
     */
    @JvmStatic
    fun confirmDeleteBoard(section: Section, activity: FlipboardActivity2, boardId: String?,
                           navMethod: UsageEvent.MethodEventData, navFrom: String) {
        val dialog = AlertDialogBuilder().apply {
            setTitle(activity.getString(R.string.delete_section_alert_title))
            setMessage(StringFormatter.format(activity.getString(R.string.delete_section_alert_message_format), section.displayTitle))
            setPositiveButton(R.string.delete_button)
            setNegativeButton(R.string.cancel_button)
            setListener(object : ConfirmDialogListener() {
                override fun onPositive(dialog: DialogFragment) {
                    super.onPositive(dialog)
                    if (boardId == null) {
                        showDeleteFailedMessage(activity)
                        return
                    }
                    FlipboardManager.instance.flapClient2.client.deleteBoard(boardId)
                            .subscribeIo()
                            .observeMainThread()
                            .bindToActivity(activity)
                            .doOnNext {
                                logSectionEditEvent(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 1)
                                FlipboardManager.instance.user.unfollowSection(section)
                            }
                            .doOnError {
                                logSectionEditEvent(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 0)
                                showDeleteFailedMessage(activity)
                            }
                            .subscribe(BaseSubscriber())
                }
            })
        }
        dialog.show(activity.supportFragmentManager, "delete_board_dialog")
    }

    /**
     * Edit options of a board without a root topic: editing its sources (its topics) or deleting
     * it.
     */
    @JvmStatic
    fun showEditOptionsDialog(activity: FlipboardActivity2, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        val sheet = ActionSheet.create(activity)
        sheet.addItem(R.string.action_sheet_edit_sources) {
            showSectionSheet(activity, section, navMethod, navFrom)
        }
        sheet.addItem(activity.getString(R.string.action_sheet_delete_section)) {
            confirmDeleteBoard(section, activity, section.getBoardId(), navMethod, navFrom)
        }
        sheet.show()
    }

    /**
     * Opens the board's topics in the activity's bottom sheet, where the user picks the topics the
     * board is made of.
     */
    @JvmStatic
    fun showSectionSheet(activity: FlipboardActivity2, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        val bottomSheet = activity.bottomSheet
        val customizeSheet = TopicCustomizeSheet(section, activity, bottomSheet, navMethod, navFrom) { }
        bottomSheet.showWithSheetView(customizeSheet.contentView)
    }

    /**
     * Asks whether to hide the franchise (the group of stories titled title) that item belongs
     * to. On yes the server is told the user is not interested in the franchise's section, the
     * item is hidden, and the user is told they will see less of it.
     */
    @JvmStatic
    fun showHideFranchiseDialog(activity: FlipboardActivity2, section: Section, item: FeedItem, optOutLink: FeedSectionLink, title: String) {
        val dialog = AlertDialogBuilder().apply {
            setTitle(StringFormatter.format(activity.getString(R.string.hide_franchise_title_format), title))
            setPositiveButton(R.string.hide_confirm_button)
            setNegativeButton(R.string.cancel_button)
            setListener(object : ConfirmDialogListener() {
                override fun onPositive(dialog: DialogFragment) {
                    super.onPositive(dialog)
                    FlipboardManager.instance.flapClient2.client.negativePreferences("section", optOutLink.remoteid,
                            section.tocSection.remoteid, System.currentTimeMillis(), false)
                            .subscribeIo()
                            .subscribe(BaseSubscriber())
                    FlipboardManager.instance.user.itemEvents.send(
                            UserSessionManager.ReasonedItemEvent(UserSessionManager.HideReason.DISINTEREST, item))
                    Toaster.showSuccess(activity, activity.getString(R.string.franchise_hidden_success_title) + "\n" +
                            StringFormatter.format(activity.getString(R.string.franchise_hidden_success_subtitle_format), title))
                }
            })
        }
        dialog.show(activity.supportFragmentManager, "hide_franchise_dialog")
    }
}
