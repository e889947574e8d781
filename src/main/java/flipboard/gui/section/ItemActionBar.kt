/*
 * Inflates its layout into a vertical LinearLayout, then keeps the bound section and item so the
 * like and more buttons can act on them later. bind chooses between two ways of showing the item:
 * the avatars and names of the people who shared it, or a line of like and comment counts. It then
 * redraws the like icon and reapplies the current inversion. setInverted stores its flag so that
 * each later bind colors the newly filled views the same way.
 */
package flipboard.gui.section

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import flipboard.activities.FlipboardActivity2
import flipboard.app.R
import flipboard.gui.FLTextView
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.SocialActions

/**
 * The row under an item on a section page: who shared the item (or, when no one did, how many
 * people liked and commented on it) and the like, flip and more buttons. An optional caption and
 * a comment-box decoration (the tail joining a quoted status to the row) sit above it.
 * Action 0 is the flip button; its click listener is set by the page.
 */
class ItemActionBar : LinearLayout {

    private lateinit var captionView: FLTextView
    private lateinit var commentBoxDecorationView: View
    private lateinit var attributionView: ItemActionBarAttribution
    private lateinit var socialTextView: FLTextView
    private lateinit var likeButton: ImageView
    private lateinit var flipButton: ImageView
    private lateinit var moreButton: ImageView

    /**
     * These stay null until bind is first called; the buttons do nothing until then.
     */
    private var section: Section? = null
    private var item: FeedItem? = null
    private var inverted = false

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    private fun init() {
        orientation = LinearLayout.VERTICAL
        LayoutInflater.from(context).inflate(R.layout.item_action_bar, this)
        captionView = findViewById(R.id.item_action_bar_caption)
        commentBoxDecorationView = findViewById(R.id.item_action_bar_comment_box)
        attributionView = findViewById(R.id.item_action_bar_attribution)
        socialTextView = findViewById(R.id.item_action_bar_social_text)
        likeButton = findViewById(R.id.item_action_bar_like_button)
        flipButton = findViewById(R.id.item_action_bar_flip_button)
        moreButton = findViewById(R.id.item_action_bar_more_button)

        likeButton.setOnClickListener {
            withItem { activity, currentItem, currentSection ->
                SocialActions.toggleLike(currentItem, activity, currentSection, "layout")
                // Redraws the icon from the item's like state right after the toggle call.
                updateLikeButton()
            }
        }
        moreButton.setOnClickListener {
            withItem { activity, currentItem, currentSection -> ItemActionMenus.showOverflowMenu(activity, moreButton, currentItem, currentSection) }
        }
    }

    /** Runs the button's action once the row sits in an activity and is bound to an item. */
    private inline fun withItem(action: (FlipboardActivity2, FeedItem, Section) -> Unit) {
        // Each return leaves withItem without running the action: a context that is not a
        // FlipboardActivity2, or a missing item or section, makes the tap do nothing.
        action(context as? FlipboardActivity2 ?: return, item ?: return, section ?: return)
    }

    /**
     * Shows the item's attribution (the people who shared it) or, without one, its like and
     * comment counts.
     */
    fun bind(section: Section, item: FeedItem) {
        this.section = section
        this.item = item

        // Only referrers with an author name count; a null list counts as none.
        val referrers = item.referredByItems?.filter { it.authorDisplayName != null } ?: emptyList()
        // The attribution needs both the item's own flag and at least one named referrer;
        // otherwise the counts line is shown instead.
        if (item.hasItemActionBarAttribution() && referrers.isNotEmpty()) {
            attributionView.item = item
            attributionView.section = section
            // The badge comes from the first named referrer, while the faces, title and subtitle
            // use them all.
            attributionView.setBadge(referrers.first())
            attributionView.avatarView.setFacePileList(ItemActionBarAttribution.getAuthorFaces(referrers))
            attributionView.titleView.text = attributionView.buildAttribution(referrers)
            attributionView.subtitleView.text = attributionView.buildSubtitle(referrers)
            attributionView.setOnClickListener(AuthorClickListener(attributionView, referrers))
            attributionView.visibility = View.VISIBLE
            socialTextView.visibility = View.GONE
        } else {
            attributionView.visibility = View.GONE
            val socialText = buildSocialText(item.primaryItem.commentary)
            socialTextView.text = socialText
            // An empty counts line is made INVISIBLE rather than GONE, so it keeps its space in
            // the row.
            socialTextView.visibility = if (socialText.isEmpty()) View.INVISIBLE else View.VISIBLE
        }
        updateLikeButton()
        // Reapplies the stored inversion, so a newly shown view gets the same colors as the rest.
        setInverted(inverted)
    }

    /** "3 people liked this · 2 comments", leaving out counts of zero. */
    private fun buildSocialText(commentary: CommentaryResult.Item): CharSequence {
        val text = StringBuilder()
        // One like uses the singular format and 3 likes the plural; the same holds for comments.
        // With 3 likes and 2 comments both parts appear, joined by the separator.
        if (commentary.likeCount > 0) {
            text.append(resources.getString(if (commentary.likeCount == 1)
                R.string.liked_this_inline_n_person_format
            else
                R.string.liked_this_inline_n_people_format, commentary.likeCount))
        }
        if (commentary.commentCount > 0) {
            // The separator goes in only when likes came first: 0 likes and 2 comments gives the
            // comments part alone.
            if (text.isNotEmpty()) {
                text.append(resources.getString(R.string.attribution_inline_activity_separator))
            }
            text.append(resources.getString(if (commentary.commentCount == 1)
                R.string.comment_single_inline_format
            else
                R.string.comments_multiple_inline_format, commentary.commentCount))
        }
        return text
    }

    private fun updateLikeButton() {
        // With no item bound the unliked icon is shown.
        val liked = item?.primaryItem?.isLiked ?: false
        likeButton.setImageResource(if (liked) R.drawable.ic_like_filled else R.drawable.social_like)
    }

    /** Shows a caption above the row (the text of a retweeted status, for example). */
    fun setCaptionText(text: CharSequence?) {
        captionView.text = text
        // A null or empty caption is GONE and takes no space.
        captionView.visibility = if (TextUtils.isEmpty(text)) View.GONE else View.VISIBLE
    }

    fun setShowCommentBoxDecoration(show: Boolean) {
        commentBoxDecorationView.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun getCommentBoxDecorationView(): View = commentBoxDecorationView

    /**
     * The view that performs the action ([ACTION_FLIP]: the flip button), or null for an action
     * the bar doesn't have.
     */
    fun getActionView(action: Int): View? = if (action == ACTION_FLIP) flipButton else null

    /** Draws the row light, for dark (full-bleed or video) items. */
    fun setInverted(inverted: Boolean) {
        this.inverted = inverted
        val textColor = ContextCompat.getColor(context, if (inverted) R.color.text_white else R.color.text_lightgray)
        captionView.setTextColor(textColor)
        socialTextView.setTextColor(textColor)
        attributionView.inverted = inverted
        // The icons use a separate color pair from the texts: white or gray, against the texts'
        // white or light gray.
        val iconColor = ContextCompat.getColor(context, if (inverted) R.color.white else R.color.gray)
        likeButton.setColorFilter(iconColor)
        flipButton.setColorFilter(iconColor)
        moreButton.setColorFilter(iconColor)
    }

    companion object {
        /** The action index of the flip button. */
        const val ACTION_FLIP = 0
    }
}
