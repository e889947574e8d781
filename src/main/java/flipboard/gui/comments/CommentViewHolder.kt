/*
 * Binds one Commentary into a RecyclerView row: avatar, name, linked body, timestamp, service
 * icon, indentation, dimming of hidden comments, and the vote toggles. The footer is built by
 * buildActionsText, which starts from buildFooterText (a Reply link unless the comment is a
 * response, then a More link) and appends a bold vote label. A vote click updates the toggles and
 * footer at once and then reports to OnVoteListener. A Reply click writes the target into the
 * shared CommentReplyController and focuses its mention field. bind must run before any click,
 * since every handler reads the lateinit comment and replyItem.
 */
package flipboard.gui.comments

import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLBusyView
import flipboard.gui.FLChameleonToggleButton
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.ViewBindings
import flipboard.gui.section.SectionCoverUtil
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.toolbox.ColorUtils
import flipboard.toolbox.DisplayUtil
import flipboard.util.DateFormatter
import flipboard.util.FeedTextHelper
import flipboard.util.FlipboardIntents
import flipboard.util.ImageLoader
import flipboard.util.SocialActions

internal class CommentViewHolder(
        var commentaryHandler: CommentReplyController,
        private val onVoteListener: OnVoteListener,
        itemView: View
) : RecyclerView.ViewHolder(itemView) {

    private val context = itemView.context

    private val replyString: String by ViewBindings.bindString(this, R.string.reply_button)
    private val separator: String by ViewBindings.bindString(this, R.string.list_tags_separator)
    private val moreString: String by ViewBindings.bindString(this, R.string.more_button)
    private val upvotedLabel: String by ViewBindings.bindString(this, R.string.upvoted_label)
    private val downvotedLabel: String by ViewBindings.bindString(this, R.string.downvoted_label)

    private val avatarSize: Int by ViewBindings.bindDimen(this, R.dimen.content_drawer_notification_avatar)
    private val baseLeftPadding: Int by ViewBindings.bindDimen(this, R.dimen.comments_view_margin_large)
    private val indentationPadding: Int by ViewBindings.bindDimen(this, R.dimen.comments_view_margin_indent)

    private val avatarImageView: ImageView by ViewBindings.bindView(this, R.id.comment_avatar)
    private val usernameTextView: TextView by ViewBindings.bindView(this, R.id.comment_name)
    private val commentBodyTextView: TextView by ViewBindings.bindView(this, R.id.comment_body)
    private val commentActionsTextView: TextView by ViewBindings.bindView(this, R.id.comment_stats)
    private val timestampTextView: TextView by ViewBindings.bindView(this, R.id.comment_timestamp)
    private val commentResponseHeader: FLTextView by ViewBindings.bindView(this, R.id.comment_response_header)
    private val upvoteToggle: FLChameleonToggleButton by ViewBindings.bindView(this, R.id.comment_upvote)
    private val downvoteToggle: FLChameleonToggleButton by ViewBindings.bindView(this, R.id.comment_downvote)
    private val serviceIconView: FLMediaView by ViewBindings.bindView(this, R.id.comment_service_icon)
    private val commentActionsView: View by ViewBindings.bindView(this, R.id.comment_actions_layout)
    private val commentRemovingStatusView: View by ViewBindings.bindView(this, R.id.comment_removing_status_layout)
    private val commentRemovingProgressView: FLBusyView by ViewBindings.bindView(this, R.id.comment_removing_progress)

    /**
     * Written only by bind; the Reply handler reads it to decide whether the reply goes to the
     * parent comment.
     */
    var indentLevel: Int = 0
        private set
    /**
     * Set by bind; if a click handler reads it before the first bind, it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var comment: Commentary
    /**
     * Null for top-level comments; bind defaults it to null, so rebinding a recycled holder
     * without a parent clears the old one.
     */
    private var parentComment: Commentary? = null
    /**
     * Called by the More link; while it is null, clicking More does nothing.
     */
    var onMoreClick: (() -> Unit)? = null

    private lateinit var replyItem: FeedItem

    init {
        // The removing spinner is tinted brand red once per holder, not on every bind.
        val progressDrawable = commentRemovingProgressView.indeterminateDrawable
        progressDrawable.setColorFilter(ColorUtils.createColorFilter(context, R.color.brand_red))

        // One listener serves both the name and the avatar, and it reads the currently bound
        // comment when clicked; a comment with no author section link opens nothing.
        val goToProfileListener = View.OnClickListener {
            val authorSectionLink = comment.findAuthorSectionLink()
            if (authorSectionLink != null) {
                FlipboardIntents.openSectionLink(context, authorSectionLink, "social_card")
            }
        }
        usernameTextView.setOnClickListener(goToProfileListener)
        avatarImageView.setOnClickListener(goToProfileListener)

        // Upvote clears the downvote first and then flips itself. Examples: from UP it goes to
        // NONE and reports "cancel_upvote"; from DOWN both toggles change and it reports UP with
        // "upvote". The footer is rebuilt before the listener is told, and
        // comment.commentVoteState is not changed here.
        upvoteToggle.setOnClickListener {
            downvoteToggle.isChecked = false
            val newUpvoteState = !upvoteToggle.isChecked
            upvoteToggle.isChecked = newUpvoteState
            val newVoteState = if (newUpvoteState) {
                Commentary.CommentVote.UP
            } else {
                Commentary.CommentVote.NONE
            }
            commentActionsTextView.text = buildActionsText(newVoteState)
            onVoteListener.onVote(comment, newVoteState, if (newUpvoteState) "upvote" else "cancel_upvote")
        }

        // Mirror of the upvote handler: it clears the upvote and reports "downvote" or
        // "cancel_downvote".
        downvoteToggle.setOnClickListener {
            upvoteToggle.isChecked = false
            val newDownvoteState = !downvoteToggle.isChecked
            downvoteToggle.isChecked = newDownvoteState
            val newVoteState = if (newDownvoteState) {
                Commentary.CommentVote.DOWN
            } else {
                Commentary.CommentVote.NONE
            }
            commentActionsTextView.text = buildActionsText(newVoteState)
            onVoteListener.onVote(comment, newVoteState, if (newDownvoteState) "downvote" else "cancel_downvote")
        }
    }

    fun bind(comment: Commentary, replyItem: FeedItem, indentLevel: Int, parentComment: Commentary? = null) {
        this.comment = comment
        this.parentComment = parentComment
        this.indentLevel = indentLevel
        this.replyItem = replyItem

        // Holders are recycled, so any removing state from an earlier comment is cleared before
        // binding.
        setRemovingState(false)

        usernameTextView.text = comment.authorDisplayName

        // Set the indentation level.
        val start = baseLeftPadding + indentLevel * indentationPadding
        // Only the start padding changes. For example, base 16 px, indent 24 px and level 2 give
        // 16 + 2 × 24 = 64 px.
        itemView.setPaddingRelative(start, itemView.paddingTop, itemView.paddingEnd, itemView.paddingBottom)

        val avatarPlaceholder = SectionCoverUtil.getAvatarDrawable(context, comment.authorDisplayName, avatarSize)
        // Clearing the old image first keeps a recycled row from briefly showing the previous
        // author's avatar.
        avatarImageView.setImageDrawable(null)
        val authorImage = comment.authorImage
        // A null author image or a blank URL skips loading and shows the name-based placeholder
        // instead.
        if (!authorImage?.image.isNullOrBlank()) {
            ImageLoader.newRequest(context)
                    .useDefaultTransform()
                    .setUrl(comment.authorImage.image)
                    .withPlaceholderDrawable(avatarPlaceholder)
                    .into(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(avatarPlaceholder)
        }

        commentBodyTextView.text = FeedTextHelper.buildLinkedTextWithColor(comment.text, comment.sectionLinks, null, null, "sectionLink", Color.BLACK, null)
        // Long press is enabled only when the comment can be deleted or flagged.
        itemView.isLongClickable = comment.canDelete || SocialActions.canFlagComment(comment)
        // dateCreated is in seconds, and multiplying by 1000L gives Long milliseconds, for example
        // 1_500_000_000 s becomes 1_500_000_000_000 ms, with no Int overflow.
        val creationDate = DateFormatter.formatDate(context, comment.dateCreated * 1000L, true)
        timestampTextView.text = creationDate
        val commentServiceName = comment.service
        // Visibility depends only on the service name: any non-null name other than "flipboard"
        // shows the icon view, even when no icon URL is found.
        val shouldShowServiceIcon = commentServiceName != null && commentServiceName != "flipboard"
        if (shouldShowServiceIcon) {
            val serviceInfo = FlipboardManager.instance.getConfigService(comment.service)
            if (serviceInfo != null) {
                val commentServiceImageUrl = serviceInfo.icon
                if (commentServiceImageUrl != null) {
                    ImageLoader.newRequest(context).setUrl(commentServiceImageUrl).intoMediaView(serviceIconView)
                }
            }
        }
        serviceIconView.visibility = if (shouldShowServiceIcon) View.VISIBLE else View.GONE
        commentActionsTextView.text = buildFooterText()
        // Without this the ClickableSpans for Reply and More would not react to taps.
        FeedTextHelper.enableLinkClicks(commentActionsTextView)
        // Hidden comments are drawn at 40% opacity; the footer and the vote toggles stay fully
        // opaque.
        val shouldCollapse = comment.hidden
        val alpha = if (shouldCollapse) 0.4f else 1f
        avatarImageView.alpha = alpha
        timestampTextView.alpha = alpha
        usernameTextView.alpha = alpha
        commentBodyTextView.alpha = alpha

        // The toggles and the vote label start from the stored vote, so a recycled row never keeps
        // the previous comment's vote.
        val commentVoteState = comment.commentVoteState
        upvoteToggle.isChecked = commentVoteState == Commentary.CommentVote.UP
        downvoteToggle.isChecked = commentVoteState == Commentary.CommentVote.DOWN
        commentActionsTextView.text = buildActionsText(commentVoteState)

        // Responses show a header and lose both vote toggles; buildFooterText also leaves out
        // their Reply link.
        commentResponseHeader.visibility = if (comment.isResponse) View.VISIBLE else View.GONE
        upvoteToggle.visibility = if (comment.isResponse) View.GONE else View.VISIBLE
        downvoteToggle.visibility = if (comment.isResponse) View.GONE else View.VISIBLE
    }

    /**
     * Builds the footer from scratch on each call. A normal comment gets Reply, separator, More; a
     * response gets only More.
     */
    private fun buildFooterText(): SpannableStringBuilder {
        var footerText = SpannableStringBuilder()
        if (!comment.isResponse) {
            footerText = FeedTextHelper.appendClickableSpan(footerText, replyString, object : ClickableSpan() {
                override fun onClick(view: View) {
                    with(commentaryHandler) {
                        // Pending search result events are sent before the reply target changes.
                        mentionEditText?.sendAllPendingSearchResultEvents()
                        val parent = parentComment
                        // A reply to a first-level reply goes to its parent and mentions the author.
                        if (indentLevel == 1 && parent != null) {
                            // The mention uses the author's section link userID, which is null
                            // when the comment has no author link.
                            mentionEditText?.let {
                                it.addMention(this@CommentViewHolder.comment.findAuthorSectionLink()?.userID, this@CommentViewHolder.comment.authorDisplayName)
                            }
                            setReply(replyItem, parent)
                        } else {
                            // Top-level comments, comments nested deeper than level 1, and level-1
                            // comments without a parent are replied to directly.
                            setReply(replyItem, this@CommentViewHolder.comment)
                        }
                        // With no mention field, no focus moves and no keyboard opens, but the
                        // reply target is still set.
                        mentionEditText?.run {
                            requestFocus()
                            DisplayUtil.showKeyboard(itemView.context, this, 1)
                        }
                    }
                }

                // Drawn as plain gray text rather than an underlined link.
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                    ds.color = ContextCompat.getColor(context, R.color.gray_medium)
                }
            })

            footerText.append(separator)
        }

        footerText = FeedTextHelper.appendClickableSpan(footerText, moreString, object : ClickableSpan() {
            override fun onClick(view: View) {
                onMoreClick?.invoke()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
                ds.color = ContextCompat.getColor(context, R.color.gray_medium)
            }
        })

        return footerText
    }

    /**
     * Appends the vote to the footer: for UP, a non-response gets Reply, separator, More,
     * separator and a bold upvoted label; for NONE it is just the footer.
     */
    private fun buildActionsText(commentVoteState: Commentary.CommentVote): SpannableStringBuilder {
        var actionsText = buildFooterText()
        if (commentVoteState != Commentary.CommentVote.NONE) {
            actionsText.append(separator)
            val state = if (commentVoteState == Commentary.CommentVote.UP) {
                upvotedLabel
            } else {
                downvotedLabel
            }
            actionsText = FeedTextHelper.appendTypefaceSpan(actionsText, state, FlipboardManager.instance.boldTypeface)
        }
        return actionsText
    }

    /**
     * The action string is one of "upvote", "cancel_upvote", "downvote" or "cancel_downvote",
     * matching the new state.
     */
    interface OnVoteListener {
        fun onVote(commentary: Commentary, state: Commentary.CommentVote, action: String)
    }

    /**
     * While deleting, the progress layout replaces the actions and profile clicks on the name and
     * avatar are turned off; passing false restores both.
     */
    fun setRemovingState(deleting: Boolean) {
        avatarImageView.isClickable = !deleting
        usernameTextView.isClickable = !deleting
        commentRemovingStatusView.visibility = if (deleting) View.VISIBLE else View.GONE
        commentActionsView.visibility = if (deleting) View.GONE else View.VISIBLE
    }

    companion object

}
