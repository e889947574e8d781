/*
 * Shows a profile card. Its views are found right after the layout is inflated and are public, so
 * a section header can fill them itself. updateHeader fills them from the user's own account. It
 * then decides whether to ask for email confirmation, adding that view to the card the first time
 * it is needed and only toggling its visibility after that. setFollowersCount keeps the dot
 * between the username and the count in step with what is shown.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity2
import flipboard.app.R
import flipboard.gui.section.header.ConfirmEmailHeaderView
import flipboard.gui.section.SectionCoverUtil
import flipboard.service.ConfigAccessor
import flipboard.service.FlipboardManager
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.setTextOrHide
import flipboard.util.ImageLoader

/**
 * The card at the top of a profile: avatar, name, username with the followers count, and bio.
 * The profile page fills it from the user's own account (updateHeader); a section header fills
 * it from the section's author through the views it exposes.
 */
class ProfileHeaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /**
     * Kotlin runs init blocks and property initializers in the order they are written, so the
     * layout must be inflated here before the findViewById properties below; otherwise they would
     * find nothing.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.profile_header, this, true)
    }

    val avatarImageView: ImageView = findViewById(R.id.profile_header_avatar)
    val nameTextView: TextView = findViewById(R.id.profile_header_name)
    val usernameTextView: TextView = findViewById(R.id.profile_header_username)
    val bioTextView: TextView = findViewById(R.id.profile_header_bio)
    private val followersCountTextView: TextView = findViewById(R.id.profile_header_followers_count)
    private val followersCountSeparator: View = findViewById(R.id.profile_header_followers_count_separator)
    /** Asks to confirm or change the account's email; made when it is first shown. */
    private var confirmEmailView: ConfirmEmailHeaderView? = null

    /** Side of the avatar in pixels, for drawing a default avatar of the right size. */
    val profileAvatarSize: Int = resources.getDimensionPixelSize(R.dimen.profile_avatar_size)
    /** Space between the name and the verified badge drawn after it. */
    val verifiedIconPadding: Int = resources.getDimensionPixelSize(R.dimen.item_space_small)

    /** Tapping the avatar or the name runs listener. */
    fun setOnProfileClickListener(listener: () -> Unit) {
        // A single listener serves both views, so tapping the avatar or the name does the same
        // thing.
        val clickListener = View.OnClickListener { listener() }
        avatarImageView.setOnClickListener(clickListener)
        nameTextView.setOnClickListener(clickListener)
    }

    /** Tapping the followers count runs listener. */
    fun setOnFollowersClickListener(listener: () -> Unit) {
        followersCountTextView.setOnClickListener { listener() }
    }

    /** Shows the followers count text after the username; an empty text hides it. */
    fun setFollowersCount(followersCount: String?) {
        followersCountTextView.setTextOrHide(followersCount)
        // The separator is shown only when both texts are visible: with a username and a count of
        // "12 followers" it shows, and if either one is hidden it is gone.
        followersCountSeparator.visibility = if (followersCountTextView.visibility == View.VISIBLE && usernameTextView.visibility == View.VISIBLE) View.VISIBLE else View.GONE
    }

    /**
     * Fills the header from the user's "flipboard" account: its avatar (or a default one drawn
     * from the name), name, username and bio. Without that account the texts are hidden.
     */
    fun updateHeader(context: Context) {
        val account = FlipboardManager.instance.user.getAccountForService("flipboard")
        val name = account?.name
        // The drawn default avatar is made every time: it is the placeholder while a remote icon
        // loads, or the image itself when there is no icon.
        val defaultAvatar = SectionCoverUtil.getAvatarDrawable(context, name, profileAvatarSize)
        val avatarUrl = account?.icon
        if (avatarUrl != null) {
            ImageLoader.newRequest(context).useDefaultTransform().placeholderDrawable(defaultAvatar).setUrl(avatarUrl).into(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(defaultAvatar)
        }
        nameTextView.setTextOrHide(name)
        val username = account?.userInfo?.screenname
        // A null or empty screen name hides the username; otherwise it goes through the username
        // format string.
        usernameTextView.setTextOrHide(if (username.isNullOrEmpty()) null else StringFormatter.format(context.getString(R.string.flipboard_username_format), username))
        bioTextView.setTextOrHide(account?.userInfo?.profileSection?.description)
        // An email that isn't confirmed is asked about once the configured days since the first
        // launch have passed, or at once after the app was opened to verify it.
        val prefs = FlipboardManager.instance.preferences
        // With a configured delay of 3 days, the prompt is due once 3 × 86,400,000 = 259,200,000
        // ms have passed since first launch. If no first launch time was stored, the stored value
        // reads as 0, so the whole clock time counts as elapsed and the prompt is due.
        val promptDue = prefs.getBoolean("pref_key_bypass_confirm_email_prompt_delay", false) || System.currentTimeMillis() -
                prefs.getLong("first_launch_completed_time", 0) >= ConfigAccessor.getConfig().confirmEmailPromptDelayDays * 86_400_000L
        // No account means no prompt; otherwise the email must be unconfirmed and the prompt due.
        val askToConfirm = account != null && !account.userInfo.confirmedEmail && promptDue
        // The confirm view is inflated and added only once; later calls reuse it and only change
        // its visibility.
        if (askToConfirm && confirmEmailView == null) {
            val card = findViewById<LinearLayout>(R.id.profile_header_card)
            confirmEmailView = (LayoutInflater.from(context).inflate(R.layout.confirm_email_header, card, false) as ConfirmEmailHeaderView).also {
                (context as? FlipboardActivity2)?.let { activity -> it.setActivity(activity) }
                card.addView(it)
            }
        }
        // This also hides a view made earlier once the email is confirmed or the prompt is no
        // longer due.
        confirmEmailView?.visibility = if (askToConfirm) View.VISIBLE else View.GONE
    }
}
