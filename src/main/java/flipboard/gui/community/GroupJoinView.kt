/*
 * Builds the content of the join sheet: a welcome title and description that name the section, an
 * avatar picker, and name and bio fields prefilled from the user's "flipboard" account. The join
 * button is enabled only when the name, bio and avatar are all set, and this is rechecked on every
 * text change and every avatar callback. A tap first saves the profile through updateUserProfile.
 * Only after that completes does it update the local account and call joinCommunityGroup, so a
 * failed profile save never starts a join. joinSuccess runs when the join emits, and usage events
 * record the profile save and the join attempt.
 */
package flipboard.gui.community

import android.support.v4.content.ContextCompat
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.rengwuxian.materialedittext.validation.METValidator
import flipboard.activities.FlipboardActivity2
import flipboard.app.R
import flipboard.gui.AvatarChooser
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.events.BaseSubscriber
import flipboard.toolbox.observeMainThread
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.bindToActivity
import rx.functions.Action0
import rx.functions.Action1
import rx.schedulers.Schedulers

/**
 * contentView is what the caller shows. joinSuccess is the caller's hook, run on the main thread
 * after a successful join.
 */
class GroupJoinView(val activity: FlipboardActivity2, val section: Section, navFrom: String, val joinSuccess: () -> Unit) {
    val contentView: View
    private val titleView: TextView
    private val descriptionView: TextView
    private val avatarView: ImageView

    val nameEditText: FLEditText
    val bioEditText: FLEditText
    val joinButton: IconButton
    var avatarHelper: AvatarChooser

    val nameMaxLength: Int
    val bioMaxLength: Int

    init {
        contentView = LayoutInflater.from(activity).inflate(R.layout.community_group_join_view, null)

        titleView = contentView.findViewById(R.id.community_group_join_title) as TextView
        descriptionView = contentView.findViewById(R.id.community_group_join_description) as TextView
        avatarView = contentView.findViewById(R.id.community_group_join_avatar) as ImageView

        nameEditText = contentView.findViewById(R.id.community_group_join_full_name) as FLEditText
        bioEditText = contentView.findViewById(R.id.community_group_join_bio) as FLEditText
        joinButton = contentView.findViewById(R.id.community_group_join_button) as IconButton

        // The callback re-runs updateJoinButton so that avatarHelper.avatarUrl is checked again
        // after the avatar chooser reports back.
        avatarHelper = AvatarChooser(activity, avatarView) {
            updateJoinButton()
        }

        // These limits are used only by the validators below; updateJoinButton does not check
        // length.
        nameMaxLength = activity.resources.getInteger(R.integer.user_full_name_max_length)
        bioMaxLength = activity.resources.getInteger(R.integer.user_bio_max_length)

        titleView.setText(StringFormatter.format(activity.resources.getString(R.string.community_group_join_welcome_title), section.displayTitle))
        descriptionView.setText(StringFormatter.format(activity.resources.getString(R.string.community_group_join_welcome_description), section.displayTitle))

        // One watcher is shared by both fields, so an edit in either one refreshes the button.
        val textWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                updateJoinButton()
            }
        }

        // When there is no account or no description, the safe calls pass null to setText.
        val account = FlipboardManager.instance.user.getAccountForService("flipboard")
        nameEditText.setText(account?.name)
        nameEditText.addTextChangedListener(textWatcher)
        // Length is measured after trimming. For example, "   " trims to 0 and gets the required
        // message, while a name of nameMaxLength + 1 letters gets the too-long message.
        // errorMessage is set before false is returned so the field can show it.
        nameEditText.addValidator(object : METValidator("") {
            override fun isValid(sequence: CharSequence, isEmpty: Boolean): Boolean {
                val length = sequence.trim().length
                if (length == 0) {
                    errorMessage = activity.resources.getString(R.string.fl_account_reason_required)
                } else if (length > nameMaxLength) {
                    errorMessage = activity.resources.getString(R.string.fl_account_reason_too_long)
                } else {
                    return true
                }
                return false
            }
        })

        bioEditText.setText(account?.userInfo?.description)
        bioEditText.addTextChangedListener(textWatcher)
        bioEditText.addValidator(object : METValidator("") {
            override fun isValid(sequence: CharSequence, isEmpty: Boolean): Boolean {
                val length = sequence.trim().length
                if (length == 0) {
                    errorMessage = activity.resources.getString(R.string.fl_account_reason_required)
                } else if (length > bioMaxLength) {
                    errorMessage = activity.resources.getString(R.string.fl_account_reason_too_long)
                } else {
                    return true
                }
                return false
            }
        })

        updateJoinButton()

        joinButton.setOnClickListener {
            val manager = FlipboardManager.instance
            val account = manager.user.getAccountForService("flipboard")
            // With no account the tap does nothing: no loading state and no request.
            if (account != null) {
                // The trimmed values are sent, so leading and trailing spaces never reach the
                // profile update or the local account.
                val name = nameEditText.text.trim().toString()
                val bio = bioEditText.text.trim().toString()
                val imageUrl = avatarHelper.avatarUrl

                // The loading state stays until hideLoading runs, either in the profile error
                // handler or when the join stream terminates.
                joinButton.showLoading(activity.resources.getString(R.string.join_group_progress_text))
                manager.flapClient2.client.updateUserProfile(name, imageUrl, bio, account.getProfileData(), false)
                        .observeMainThread()
                        .bindToActivity(activity)
                        .doOnCompleted(Action0 {
                            val saveEvent = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
                            saveEvent.set(UsageEvent.CommonEventData.type, section.tocSection.feedType)
                            saveEvent.set(UsageEvent.CommonEventData.method, "save_profile")
                            saveEvent.set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
                            saveEvent.set(UsageEvent.CommonEventData.nav_from, "group_complete_profile_modal")
                            saveEvent.submit()

                            // The local account is changed only after the server accepted the
                            // profile, keeping it in step with what was saved.
                            account.setName(name)
                            account.userInfo.description = bio
                            account.setAvatarUrl(imageUrl)

                            // 1 once the join request succeeded, reported in the join_group usage event
                            var success = 0
                            // success is captured by both lambdas. doOnNext sets it before
                            // doOnTerminate reads it on the same stream, so an errored join
                            // reports 0.
                            manager.flapClient2.client.joinCommunityGroup(section.meta2.joinTarget)
                                    .subscribeOn(Schedulers.io())
                                    .bindToActivity(activity)
                                    .observeMainThread()
                                    .doOnNext(Action1<Any?> {
                                        joinSuccess()
                                        success = 1
                                    })
                                    .doOnError(Action1<Any?> {
                                        activity.messageBar.showError(activity.resources.getString(R.string.something_wrong_error_message))
                                    })
                                    .doOnTerminate(Action0 {
                                        joinButton.hideLoading()
                                        val joinEvent = UsageEvent.create(UsageEvent.EventAction.join_group, UsageEvent.EventCategory.social)
                                        joinEvent.set(UsageEvent.CommonEventData.type, section.tocSection.feedType)
                                        joinEvent.set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
                                        joinEvent.set(UsageEvent.CommonEventData.success, success)
                                        joinEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
                                        joinEvent.submit()
                                    })
                                    .subscribe(BaseSubscriber())
                        })
                        .doOnError(Action1<Any?> {
                            // Only a profile update failure reaches this handler. The join never
                            // started, so loading must be cleared here.
                            joinButton.hideLoading()
                            activity.messageBar.showError(activity.resources.getString(R.string.updateaccount_failed_title))
                        })
                        .subscribe(BaseSubscriber())
            }
        }
    }

    /**
     * A field holding only spaces counts as empty. For example, name "Ann", bio "  " and a chosen
     * avatar still leave the button disabled, with its text dimmed to white_30.
     */
    private fun updateJoinButton() {
        val enabled = !nameEditText.text.trim().isBlank() && !bioEditText.text.trim().isBlank() && avatarHelper.avatarUrl != null
        val colorRes = if (enabled) R.color.white else R.color.white_30
        joinButton.setTextColor(ContextCompat.getColor(activity, colorRes))
        joinButton.isEnabled = enabled
    }
}
