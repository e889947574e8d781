/*
 * Shows a join or joined button for a community group section, with its state taken from
 * section.meta2.isMember. Tapping while a member opens a confirm dialog whose positive action
 * calls leaveCommunityGroup. Tapping otherwise opens a full-height bottom sheet holding a
 * GroupJoinView, and that view's success callback closes the sheet. Both paths set isMember,
 * refresh the button and post a COMMUNITY_GROUP_UPDATED session change on the user event bus.
 * While attached, the button also re-reads isMember whenever a SectionAddCover update arrives for
 * the same section.
 */
package flipboard.gui.community

import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity2
import flipboard.app.R
import flipboard.gui.video.AlertDialogBuilder
import flipboard.gui.video.ConfirmDialogListener
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSessionManager
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.events.BaseSubscriber
import flipboard.toolbox.observeMainThread
import flipboard.util.bindToActivity
import flipboard.util.bindToView
import rx.functions.Action1
import rx.functions.Func1
import rx.schedulers.Schedulers

/**
 * Callers place joinButton in their own layout. navFrom is only passed on to GroupJoinView for its
 * join usage event.
 */
class GroupJoinButton(val activity: FlipboardActivity2, section: Section, val navFrom: String) {
    /**
     * The view is inflated with a null parent, so its XML root layout params are not applied until
     * a caller adds it to a container.
     */
    val joinButton: TextView = LayoutInflater.from(activity).inflate(R.layout.community_group_join_button, null) as TextView

    init {
        // Sets the initial label and background before any tap, so the button matches the
        // section's current membership.
        updateButtonState(section.meta2.isMember)

        joinButton.setOnClickListener {
            // Membership is read again on every tap rather than captured once, so changes made by
            // either branch or by the section update listener decide the next action.
            if (section.meta2.isMember) {
                val message = StringFormatter.format(activity.resources.getString(R.string.community_group_leave_dialog_message), section.displayTitle)
                val builder = AlertDialogBuilder()
                builder.setTitle(R.string.community_group_leave_group_dialog_title)
                builder.setMessage(message)
                builder.setNegativeButton(R.string.cancel_button)
                builder.setPositiveButton(R.string.community_group_confirm_leave)
                builder.setListener(object : ConfirmDialogListener() {
                    override fun onPositive(dialog: DialogFragment) {
                        // The request runs on the IO scheduler and its result is handled on the
                        // main thread. Local state changes only in doOnNext, so on an error
                        // isMember stays true, the button keeps showing joined and the message bar
                        // shows a generic error.
                        FlipboardManager.instance.flapClient2.client.leaveCommunityGroup(section.meta2.joinTarget)
                                .subscribeOn(Schedulers.io())
                                .bindToActivity(activity)
                                .observeMainThread()
                                .doOnNext(Action1<Any?> {
                                    section.meta2.isMember = false
                                    updateButtonState(false)
                                    // Lets other listeners on the user session bus know that group
                                    // membership changed.
                                    FlipboardManager.instance.user.eventBus.send(UserSessionManager.SessionChange(UserSessionManager.SessionEventType.COMMUNITY_GROUP_UPDATED, FlipboardManager.instance.user, null))
                                })
                                .doOnError(Action1<Any?> {
                                    activity.messageBar.showError(activity.getString(R.string.something_wrong_error_message))
                                })
                                .subscribe(BaseSubscriber())
                    }
                })
                builder.show(activity, "leave_community_group")
            } else {
                val bottomSheet = BottomSheetDialog(activity)
                // GroupJoinView calls this lambda only after its join request emits. It mirrors
                // the leave path, with isMember set to true.
                val contentView = GroupJoinView(activity, section, navFrom) {
                    bottomSheet.dismiss()
                    section.meta2.isMember = true
                    updateButtonState(true)
                    FlipboardManager.instance.user.eventBus.send(UserSessionManager.SessionChange(UserSessionManager.SessionEventType.COMMUNITY_GROUP_UPDATED, FlipboardManager.instance.user, null))
                }.contentView
                bottomSheet.setContentView(contentView)
                // design_bottom_sheet is the frame that the support library's BottomSheetDialog
                // wraps content in. Setting the peek height to the screen height makes the sheet
                // open at full height rather than partly collapsed.
                val behavior = BottomSheetBehavior.from(bottomSheet.findViewById(android.support.design.R.id.design_bottom_sheet) as FrameLayout?)
                behavior.setPeekHeight(DisplayUtil.getScreenHeight())

                bottomSheet.show()
            }
        }

        joinButton.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View?) {
                // A new subscription is made on every attach, and the detach callback is empty, so
                // ending the subscription depends on bindToView. Cover updates for other sections
                // fail sameAs and are dropped.
                Section.sectionEventsBus.events()
                        .bindToView(joinButton)
                        .observeMainThread()
                        .filter(Func1<Any?, Boolean> { it is Section.SectionUpdate.SectionAddCover && it.section.sameAs(section) })
                        .doOnNext(Action1<Any?> { updateButtonState(section.meta2.isMember) })
                        .subscribe(BaseSubscriber())
            }

            override fun onViewDetachedFromWindow(v: View?) {

            }
        })
    }

    /**
     * The single place that maps membership to a background drawable and label. It is called with
     * true after a join and false after a leave.
     */
    private fun updateButtonState(joined: Boolean) {
        val backgroundRes = if (joined) R.drawable.community_join_button_background_joined else R.drawable.community_join_button_background_join
        joinButton.setBackgroundResource(backgroundRes)
        val textRes = if (joined) R.string.community_group_joined_button_text else R.string.community_group_join_button_text
        joinButton.setText(activity.resources.getString(textRes))
    }
}
