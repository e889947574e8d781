/*
 * Shows a follow control for one Section as a two-child ViewFlipper that switches between a follow
 * button and a following icon. A tap on either child calls setFollowing, which does one of three
 * things: follows at once, asks for confirmation before unfollowing, or, for profile feeds when
 * the user has no account, shows a login prompt instead. After that, the external click listener
 * is notified. The tap itself never switches the flipper. setSection and onAttachedToWindow set it
 * from isFollowed, and an event-bus subscription updates it when the session reports a change for
 * the matching section.
 */
package flipboard.gui

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.ViewFlipper
import flipboard.activities.FlipboardActivity2
import flipboard.gui.video.AlertDialogBuilder
import flipboard.gui.video.ConfirmDialogListener
import flipboard.model.Ad
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSessionManager
import flipboard.toolbox.observeMainThread
import flipboard.toolbox.StringFormatter
import flipboard.util.FlipboardIntents
import flipboard.util.bindToView
import flipboard.app.R

class FollowButton : FrameLayout {

    /**
     * The delegates are kept as fields beside the delegated properties, so each view is looked up
     * by id from the layout inflated in init.
     */
    private val followButtonDelegate = bindView<TextView>(R.id.follow_button_internal)
    private val followingButtonDelegate = bindView<FLChameleonImageView>(R.id.following_button_internal)
    private val followingButtonFlipperDelegate = bindView<ViewFlipper>(R.id.follow_button_flipper)
    private val followButton: TextView by followButtonDelegate
    private val followingButton: FLChameleonImageView by followingButtonDelegate
    private val followingButtonFlipper: ViewFlipper by followingButtonFlipperDelegate

    /**
     * Stays null until setSection is called; until then taps only reach clickListener and change
     * nothing.
     */
    private var section: Section? = null
    /**
     * Passed unchanged to the follow and unfollow calls and to the login-prompt intent.
     */
    var from: String? = null
    private var clickListener: OnClickListener? = null
    var ad: Ad? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attr: AttributeSet) : super(context, attr)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Performs the unfollow only when the confirmation dialog's positive button is pressed;
     * cancelling leaves the section followed.
     */
    private inner class UnfollowConfirmListener(private val section: Section) : ConfirmDialogListener() {
        override fun onPositive(dialog: android.support.v4.app.DialogFragment) {
            FlipboardManager.instance.user.unfollowSection(section, from, section.adMetrics?.unfollow, ad)
        }
    }

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.follow_button, this, true)
        // setFollowing runs before the external listener, so that listener sees the tap after the
        // follow request or dialog has started.
        followButton.setOnClickListener {
            setFollowing(true)
            clickListener?.onClick(it)
        }
        followingButton.setOnClickListener {
            setFollowing(false)
            clickListener?.onClick(it)
        }
        // The fade animations apply to every displayedChild change made by setFlipperChild.
        followingButtonFlipper.inAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, R.anim.fade_in)
        followingButtonFlipper.outAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, R.anim.fade_out)
    }

    /**
     * true selects the paper-style drawables with black text; false selects the follow drawable
     * with white text and the dark following background.
     */
    fun setInverted(inverted: Boolean) {
        if (inverted) {
            followButton.setBackgroundResource(R.drawable.paperbutton_round)
            followButton.setTextColor(ContextCompat.getColor(context, R.color.text_black))
            followingButton.setBackgroundResource(R.drawable.paperbutton_following)
            followingButton.setDefaultColorResource(R.color.separator_inverted)
        } else {
            followButton.setBackgroundResource(R.drawable.follow_button)
            followButton.setTextColor(ContextCompat.getColor(context, R.color.text_white))
            followingButton.setBackgroundResource(R.drawable.paperbutton_following_dark)
            followingButton.setDefaultColorResource(R.color.grey_text_attribution)
        }
    }

    /**
     * Every branch below casts context to FlipboardActivity2, so this view must be hosted by that
     * activity type.
     */
    private fun setFollowing(follow: Boolean) {
        section?.let {
            // Returns after showing the prompt, so a user without an account never reaches follow
            // or unfollow from a profile feed.
            if (it.isProfileFeed && FlipboardManager.instance.user.hasNoFlipboardAccount()) {
                val activity = context as FlipboardActivity2
                val alertDialogBuilder = AlertDialogBuilder()
                alertDialogBuilder.setTitle(R.string.login_alert_title)
                alertDialogBuilder.setMessage(R.string.login_alert_follow_item_msg_format)
                alertDialogBuilder.setPositiveButton(R.string.ok_button)
                alertDialogBuilder.setNegativeButton(R.string.cancel_button)
                alertDialogBuilder.setListener(object : ConfirmDialogListener() {
                    override fun onPositive(dialog: android.support.v4.app.DialogFragment) {
                        FlipboardIntents.openContentDrawerFavorites(activity, from)
                    }
                })
                alertDialogBuilder.show(activity, "login")
                return
            }
            if (follow) {
                FlipboardManager.instance.user.followSection(it, true, true, from, it.adMetrics?.follow, ad)
            } else {
                // Unfollow is not immediate: the dialog shows the section's displayTitle, and
                // UnfollowConfirmListener does the work.
                val ac = AlertDialogBuilder()
                ac.setTitle(R.string.remove_subscription_alert_title)
                ac.setMessage(StringFormatter.format(resources.getString(R.string.remove_subscription_alert_message), it.displayTitle))
                ac.setPositiveButton(R.string.unfollow_button)
                ac.setNegativeButton(R.string.cancel_button)
                ac.setListener(UnfollowConfirmListener(it))
                ac.show(context as FlipboardActivity2, "unfollow_confirmation")
            }
        }
    }

    /**
     * Re-reads isFollowed on attach, so a follow state that changed while the view was detached is
     * shown correctly.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        section?.let {
            followingButtonFlipper.setFlipperChild(it.isFollowed)
        }

        // In the layout editor, the user session is not touched.
        if (!isInEditMode) {
            FlipboardManager.instance.user.eventBus
                    .filter(UserSessionManager.SessionEventType.SECTION_ADDED,
                            UserSessionManager.SessionEventType.SECTION_REMOVED,
                            UserSessionManager.SessionEventType.FOLLOWING_CHANGED,
                            UserSessionManager.SessionEventType.SYNC_FAILED)
                    .bindToView(this)
                    .observeMainThread()
                    .subscribe { event ->
                        event.section?.let {
                            val sectionRemoteId = it.tocSection.remoteid
                            // Matches by remote id rather than by instance, so an event carrying a
                            // different Section object for the same feed still updates this
                            // button.
                            if (section?.matchesRemoteId(sectionRemoteId) == true) {
                                // A failed sync shows a toast and leaves the flipper as it was.
                                if (event.type == UserSessionManager.SessionEventType.SYNC_FAILED) {
                                    val activity = context as FlipboardActivity2
                                    Toaster.show(activity, resources.getString(R.string.generic_social_error_message_generic))
                                } else {
                                    followingButtonFlipper.setFlipperChild(it.isFollowed)
                                }
                            }
                        }
                    }
        }
    }

    /**
     * Sets the flipper immediately, so the correct state shows even before the view is attached.
     */
    fun setSection(section: Section) {
        this.section = section
        followingButtonFlipper.setFlipperChild(section.isFollowed)
    }

    /**
     * Overridden to store the listener instead of registering it on the frame, so it fires only
     * through the two inner buttons' handlers.
     */
    override fun setOnClickListener(l: View.OnClickListener?) {
        clickListener = l
    }

    /**
     * Changes only the gravity of the following icon; the follow button keeps its layout.
     */
    fun centerFollowingButton() {
        val lp = followingButton.layoutParams as FrameLayout.LayoutParams
        lp.gravity = Gravity.CENTER
        followingButton.layoutParams = lp
    }

    // Second child of the flipper is the "following" state
    fun ViewFlipper.setFlipperChild(following: Boolean) {
        // false selects child 0, the follow button.
        displayedChild = if (following) 1 else 0
    }
}
