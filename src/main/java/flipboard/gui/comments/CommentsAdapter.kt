/*
 * Turns a feed item's commentary results into a flat list of row objects that a RecyclerView
 * displays, and handles the actions taken on those rows. buildRows is the one place that rebuilds
 * rows, using items together with the hasComments, expandedItems and revealedItems state. User
 * actions change that state and then rebuild, except that revealing hidden comments splices rows
 * in place. getItemViewType, onCreateViewHolder and onBindViewHolder must agree: each row class
 * produces one CommentViewType, and that type decides which holder class the row is cast to.
 * Network calls run on the IO scheduler and deliver on the main thread, so row state is only
 * changed on the main thread; commentToItem, filled while rows are built, lets a removal find the
 * result item that owns a comment.
 */
package flipboard.gui.comments

import android.content.Context
import android.support.v4.app.DialogFragment
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity2
import flipboard.app.R
import flipboard.gui.CommentsView
import flipboard.gui.comments.cards.HiddenCommentsViewHolder
import flipboard.gui.comments.cards.RelatedMagazinesViewHolder
import flipboard.gui.comments.cards.ReplyButtonViewHolder
import flipboard.gui.comments.cards.ShowMoreViewHolder
import flipboard.gui.comments.cards.ThreadOverflowViewHolder
import flipboard.gui.video.AlertDialogBuilder
import flipboard.gui.video.ConfirmDialogListener
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.FlapObjectResult
import flipboard.model.Magazine
import flipboard.perf.AdUtil
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.events.BaseSubscriber
import flipboard.toolbox.observeMainThread
import flipboard.toolbox.subscribeIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SocialActions
import flipboard.util.bindToView
import rx.functions.Action1

/**
 * Implements the listener interfaces of its own view holders, which get this adapter in their
 * constructors and call back into it for likes, votes, thread overflow, show-more and
 * hidden-comment taps.
 */
class CommentsAdapter(private val commentsView: CommentsView, context: Context, private val section: Section, private var item: FeedItem, var items: List<CommentaryResult.Item>, private var commentaryHandler: CommentReplyController, private var feedItemId: String?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ShowMoreViewHolder.Listener, HiddenCommentsViewHolder.Listener, ThreadOverflowViewHolder.OverflowListener, CommentHeaderViewHolder.LikeToggleListener, CommentViewHolder.OnVoteListener {

    /**
     * Index in this list is the adapter position, and index 0 is always the SectionHeaderRow, even
     * when items is empty.
     */
    val rows = ArrayList<CommentListItem>()
    /**
     * While true, only the first result's thread is shown, followed by a thread-overflow count
     * row. Once it becomes false, every result is shown with its own header. Only buildRows and
     * onOverflowClick assign it, and both only set it to false.
     */
    private var hasComments = true
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private val flagLabel: String = context.resources.getString(R.string.flag_inappropriate)
    private val removeCommentLabel: String = context.resources.getString(R.string.action_sheet_remove_comment)
    private val blockUserLabel: String = context.resources.getString(R.string.block_user_with_name)
    /**
     * Result items whose full comment list was requested; for these no show-more row is added, and
     * their hidden comments become eligible to show.
     */
    internal val expandedItems = mutableSetOf<CommentaryResult.Item>()
    /**
     * Result items whose hidden comments the user chose to reveal, so later rebuilds show those
     * comments inline instead of the collapsed hidden-comments row.
     */
    private val revealedItems = mutableSetOf<CommentaryResult.Item>()

    /**
     * Maps each comment to the CommentaryResult item it belongs to. This is used when
     * _removing_ comments.
     */
    private val commentToItem = mutableMapOf<Commentary, CommentaryResult.Item>()

    /**
     * Holds the header holder only while position 0 is attached to the window, and is null
     * otherwise.
     */
    var headerHolder: CommentHeaderViewHolder? = null

    init {
        // getItemId returns the position, so each id is the row's index in rows.
        setHasStableIds(true)
        buildRows()
    }

    val feedItem: FeedItem
        get() = item

    /** Shows new results for [item] and rebuilds the rows. */
    fun setItems(item: FeedItem, items: List<CommentaryResult.Item>, feedItemId: String?) {
        this.item = item
        this.items = items
        this.feedItemId = feedItemId
        // The whole list is replaced, so a full data-set change is sent rather than per-row
        // notifications.
        buildRows()
        notifyDataSetChanged()
    }

    /**
     * Rebuilds rows from scratch in display order: the header, then the threads, then an optional
     * overflow count and related magazines. Callers must notify the RecyclerView afterwards.
     */
    private fun buildRows() {
        rows.clear()
        rows.add(SectionHeaderRow(section, item))
        if (items.isNotEmpty()) {
            // map every comment to its result item
            for (resultItem in items) {
                if (resultItem.item == null) {
                    // Results without their own FeedItem fall back to the current item, so comment
                    // rows and reply buttons always have a FeedItem to bind.
                    resultItem.item = item
                }
                for (comment in resultItem.commentary) {
                    commentToItem[comment] = resultItem
                }
            }

            // Only the first result decides the mode. For example, a first result whose commentary
            // holds only shares and no comments switches to showing every result.
            if (items[0].commentary != null && items[0].commentary.filter { it.isComment() }.isEmpty()) {
                hasComments = false
            }

            // The first result is always added, with the section header already above it and
            // showHeader true. Other results are added only in all-results mode, each preceded by
            // its own result header row.
            for (i in items.indices) {
                val resultItem = items[i]

                if (i == 0) {
                    addThread(resultItem, true)
                } else if (!hasComments) {
                    rows.add(CommentResultRow(resultItem))
                    addThread(resultItem, false)
                }
            }

            if (hasComments) {
                if (items.size > 1) {
                    // The count excludes the thread that is already shown. For example, 4 results
                    // produce an overflow row reading 3, and a view event is logged whenever this
                    // row is built.
                    rows.add(CountState(items.size - 1))
                    UsageEvent.create(UsageEvent.EventAction.social_card_view, UsageEvent.EventCategory.item)
                            .set(UsageEvent.CommonEventData.method, "display_comment_thread_overflow")
                            .submit()
                }
            }

            // Magazines are taken only from shares in the first result.
            val relatedMagazines = getSharedMagazines()
            if (relatedMagazines.isNotEmpty()) {
                rows.add(RelatedMagazinesRow(relatedMagazines))
            }
        }
    }

    private fun addThread(resultItem: CommentaryResult.Item, showHeader: Boolean) {
        // With this test preference on, comments at indexes 0, 2, 4 and so on are marked hidden.
        // The flag is stored on the comment objects, so it stays set across rebuilds.
        if (FlipboardManager.instance.preferences.getBoolean("pref_key_hidden_comments_test", false)) {
            var i = 0
            for (comment in resultItem.commentary) {
                if (i % 2 == 0) {
                    comment.hidden = true
                }
                i++
            }
        }
        val original = item.findOriginal()
        // For an attribution tweet whose original differs from the item, the original is shown
        // first as a quoted comment row, unless the primary item is a retweet's text.
        if (showHeader && item.isAttributionTweet && original != item) {
            if (!item.primaryItem.isRetweetText) {
                // add the quoted tweet as a comment row
                val commentary = Commentary()
                commentary.authorDisplayName = original.authorDisplayName
                commentary.text = original.plainText
                commentary.userid = original.userid
                commentary.dateCreated = original.dateCreated
                commentary.isResponse = true
                commentary.service = original.service
                rows.add(QuoteReplyRow(commentary, item))
            }
        }
        // iterate over flat list, use "hidden" property to show / hide entries
        val commentaryList = resultItem.commentary?.filter {
            it.isComment() && !it.hidden && !FlipboardManager.instance.blockedService().isBlocked(it.userid)
        } ?: emptyList()
        for (comment in commentaryList) {
            // A top-level comment is passed as its own reply target.
            addComment(comment, resultItem, 0, comment)
        }

        // countComments counts every comment and nested reply in the fetched list. For example, if
        // the server reports 10 and 4 were fetched, overflowCount is 6 and a show-more row offers
        // the rest, but only for the "flipboard" service and only before the result is expanded.
        val commentCount = countComments(resultItem)
        val overflowCount = resultItem.commentCount - commentCount
        if ("flipboard" == item.service && !expandedItems.contains(resultItem) && overflowCount > 0) {
            rows.add(ReplyResultRow(resultItem, overflowCount))
        }
        // Hidden comments appear only after expansion. Before they are revealed they collapse into
        // one HiddenCommentsRow; after that each one gets its own row at depth 0.
        val hiddenCommentsList = resultItem.commentary.filter{ it.isComment() && it.hidden}
        if (expandedItems.contains(resultItem) && hiddenCommentsList.isNotEmpty()) {
            if (revealedItems.contains(resultItem)) {
                for (comment in hiddenCommentsList) {
                    rows.add(CommentReplyItem(comment, resultItem.item, 0, comment))
                }
            } else {
                rows.add(HiddenCommentsRow(resultItem, hiddenCommentsList))
            }
        }
        val replyItem = resultItem.item
        // The reply button is added only when the result's item allows replies, and it receives
        // the number of visible top-level comments.
        if (replyItem != null && replyItem.canReply) {
            rows.add(FeedItemState(replyItem, commentaryList.size, showHeader))
        }
    }

    /**
     * Adds a comment row and then, depth first, its referredByItems as replies, so every reply
     * sits directly under its parent. Recursion continues only from levels 0 and 1, so rows reach
     * at most level 2, and replies to level-2 comments are not added. Level-1 replies keep the
     * top-level comment as their reply target, while level-2 replies use themselves.
     */
    private fun addComment(commentary: Commentary, resultItem: CommentaryResult.Item, indentationLevel: Int, replyComment: Commentary) {
        rows.add(CommentReplyItem(commentary, resultItem.item, indentationLevel, replyComment))
        commentToItem[commentary] = resultItem
        if (indentationLevel <= 1) {
            commentary.referredByItems?.forEach {
                val nextIndentationLevel = indentationLevel + 1
                val nextReplyComment = if (nextIndentationLevel == 1) replyComment else it
                addComment(it, resultItem, nextIndentationLevel, nextReplyComment)
            }
        }
    }

    private fun countComments(resultItem: CommentaryResult.Item): Int {
        // Sums countReplies over the top-level comments, with no hidden or blocked filtering. For
        // example, comment A with replies B, C and D, where D has reply E, counts 5; adding a
        // second top-level comment with no replies gives 6.
        return resultItem.commentary.filter { it.isComment() }.fold(0) { sum, comment -> sum + countReplies(comment) }
    }

    private fun countReplies(commentary: Commentary): Int {
        // Counts the comment itself plus, recursively, its replies that are comments; a null reply
        // list counts as 1.
        return commentary.referredByItems?.filter { it.isComment() }?.fold(1) { sum, comment -> sum + countReplies(comment) } ?: 1
    }

    override fun getItemViewType(position: Int): Int {
        // The view type is the enum ordinal, which onCreateViewHolder turns back with
        // values()[viewType], so both rely on the same enum order.
        return rows[position].viewType.ordinal
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Both header types share one holder class, as do comments and quotes; the when covers
        // every CommentViewType.
        return when (CommentViewType.values()[viewType]) {
            CommentViewType.SECTION_HEADER, CommentViewType.RESULT_HEADER -> {
                val headerView = inflater.inflate(R.layout.commentary_viewholder_header, parent, false)
                CommentHeaderViewHolder(this, headerView)
            }
            CommentViewType.COMMENT, CommentViewType.QUOTE -> {
                val commentView = inflater.inflate(R.layout.commentary_viewholder_comment, parent, false)
                CommentViewHolder(this.commentaryHandler, this, commentView)
            }
            CommentViewType.COMMENT_OVERFLOW -> {
                val commentOverflowView = inflater.inflate(R.layout.commentary_viewholder_comment_overflow, parent, false)
                ShowMoreViewHolder(this, commentOverflowView)
            }
            CommentViewType.REPLY_BUTTON -> {
                val context = parent.context
                val replyView = inflater.inflate(R.layout.commentary_viewholder_reply_to_thread_button, parent, false)
                ReplyButtonViewHolder(context, replyView)
            }
            CommentViewType.THREAD_OVERFLOW -> {
                val threadOverflowView = inflater.inflate(R.layout.commentary_viewholder_thread_overflow, parent, false)
                ThreadOverflowViewHolder(this, threadOverflowView)
            }
            CommentViewType.HIDDEN_COMMENT_OVERFLOW -> {
                val hiddenCommentsView = inflater.inflate(HiddenCommentsViewHolder.overflowMessageResId, parent, false)
                HiddenCommentsViewHolder(this, hiddenCommentsView)
            }
            CommentViewType.RELATED_MAGAZINES -> {
                val relatedMagazinesView = inflater.inflate(R.layout.commentary_viewholder_related_magazines, parent, false)
                RelatedMagazinesViewHolder(relatedMagazinesView)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        // Each row class is cast to the holder created for its view type, so a mismatch between a
        // row's viewType and this branch would throw ClassCastException.
        when (row) {
            is SectionHeaderRow -> (holder as CommentHeaderViewHolder).bind(row.section, row.feedItem)
            is CommentResultRow -> (holder as CommentHeaderViewHolder).bindCommentaryItem(row.resultItem)
            is ReplyResultRow -> (holder as ShowMoreViewHolder).bind(row.resultItem, row.depth)
            is CommentReplyItem -> {
                val commentViewHolder = holder as CommentViewHolder
                commentViewHolder.bind(row.displayComment, row.replyItem, row.position, row.replyComment)
                // The click handler is set again on every bind, so a recycled holder opens options
                // for the comment it currently shows.
                commentViewHolder.onMoreClick = { showCommentOptions(commentViewHolder) }
            }
            is HiddenCommentsRow -> {
                (holder as HiddenCommentsViewHolder).bind(row)
            }
            is CountState -> (holder as ThreadOverflowViewHolder).setOverflowCount(row.count)
            is FeedItemState -> (holder as ReplyButtonViewHolder).bind(row.feedItem, commentaryHandler, row.position, row.showAllComments)
            is QuoteReplyRow -> {
                val commentViewHolder = holder as CommentViewHolder
                commentViewHolder.bind(row.quote, row.replyItem, row.depth)
                commentViewHolder.onMoreClick = { showCommentOptions(commentViewHolder) }
            }
            is RelatedMagazinesRow -> {
                (holder as RelatedMagazinesViewHolder).bindMagazines(row.relatedMagazines)
            }
        }
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        // Position 0 always holds the SectionHeaderRow, whose holder is a CommentHeaderViewHolder,
        // which makes this cast hold.
        if (holder.adapterPosition == 0) {
            headerHolder = holder as CommentHeaderViewHolder
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        if (holder.adapterPosition == 0) {
            headerHolder = null
        }
    }

    override fun onLikeToggled(activity: FlipboardActivity2) {
        SocialActions.toggleLike(item, activity, section, "social_card")
    }

    /**
     * Sends the vote, logs it with the caller's action name, and then updates the comment's local
     * vote state for display.
     */
    override fun onVote(comment: Commentary, vote: Commentary.CommentVote, voteAction: String) {
        SocialActions.voteComment2(comment, vote)
        AdUtil.createUsageEvent(UsageEvent.EventCategory.social, UsageEvent.EventAction.vote_comment, section, item, null)
                .set(UsageEvent.CommonEventData.method, voteAction)
                .submit()
        comment.setUserVoteState(vote)
    }

    override fun onOverflowClick() {
        // Switches to all-results mode, then rebuilds and redraws the whole list before logging
        // the tap.
        hasComments = false
        buildRows()
        notifyDataSetChanged()
        UsageEvent.create(UsageEvent.EventAction.social_card_view, UsageEvent.EventCategory.item)
                .set(UsageEvent.CommonEventData.method, "tap_comment_thread_overflow")
                .submit()
    }

    override fun onShowMoreClick(commentOverflowHolder: ShowMoreViewHolder) {
        // Ignores the tap when the holder has no result item or that result has no FeedItem.
        val resultItem = commentOverflowHolder.comment ?: return
        val feedItem = resultItem.item ?: return
        // The result is marked expanded before the fetch, but rows are rebuilt only once results
        // arrive; until then only the spinner changes.
        expandedItems.add(resultItem)
        commentOverflowHolder.progressBar.visibility = View.VISIBLE
        val fetchComments = FlipboardManager.instance.flapClient2.client.getComments(feedItem.id)
        fetchComments.subscribeIo().observeMainThread().subscribe(object : BaseSubscriber<CommentaryResult>() {
            public override fun onCompleted() {
                commentOverflowHolder.progressBar.visibility = View.GONE
            }

            public override fun onError(e: Throwable) {
                e.printStackTrace()
                commentOverflowHolder.progressBar.visibility = View.GONE
            }

            public override fun onNext(commentaryResult: CommentaryResult) {
                // Only the first result of the response is used. Its non-blocked comments replace
                // the existing result's commentary in place, and that same object is still
                // referenced by items and expandedItems.
                val commentaryItem = commentaryResult.items[0]
                val comments = commentaryItem.commentary.filter{ !FlipboardManager.instance.blockedService().isBlocked(it.userid) }
                resultItem.commentary.clear()
                resultItem.commentary.addAll(comments)
                expandedItems.add(resultItem)
                buildRows()
                notifyDataSetChanged()
            }
        })
    }

    /**
     * Updates the list in place instead of rebuilding it: the collapsed row is replaced at the
     * same index by one row per hidden comment. For example, 3 hidden comments at index 7 remove
     * row 7 and insert rows 7 to 9. revealedItems makes later rebuilds produce the same rows.
     */
    override fun onHiddenCommentsClick(hiddenCommentOverflow: HiddenCommentsRow) {
        val commentaryResultItem = hiddenCommentOverflow.resultItem
        revealedItems.add(commentaryResultItem)
        val index = rows.indexOf(hiddenCommentOverflow)
        rows.remove(hiddenCommentOverflow)
        notifyItemRemoved(index)
        val hiddenComments = hiddenCommentOverflow.hiddenComments
        rows.addAll(index, hiddenComments.map{ CommentReplyItem(it, commentaryResultItem.item, 0, it) })
        val numberReplies = hiddenComments.size

        notifyItemRangeInserted(index, numberReplies)
        AdUtil.createUsageEvent(UsageEvent.EventCategory.social, UsageEvent.EventAction.show_hidden_comment, section, item, null)
                .set("number_items", numberReplies)
                .submit()
    }

    override fun getItemCount(): Int {
        return rows.size
    }

    /**
     * Ids are positions, so a row's id changes whenever rows before it are inserted or removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    private fun getSharedMagazines(): List<Magazine> {
        return if (items.isNotEmpty()) {
            val commentaryList = items[0].commentary
            // Each share becomes a Magazine built from its magazine section link, and distinct
            // drops duplicates according to Magazine equality.
            commentaryList.filter { it.isShare() }.map { Magazine(it.findMagazineSectionLink()) }.distinct()
        } else {
            emptyList()
        }
    }

    /**
     * Builds the option list with positions that depend on the comment: remove (if deletable),
     * then block user and flag (if flaggable), and copy last. For example, a deletable, flaggable
     * comment gives remove 0, block 1, flag 2, copy 3 and a count of 4; a comment with neither
     * gives copy 0 and a count of 1. Options that are absent keep index -1, which no selection can
     * match.
     */
    private fun showCommentOptions(holder: CommentViewHolder): Boolean {
        var index = 0
        var overlayItemCount = 1
        var removeCommentIndex = -1
        if (holder.comment.canDelete) {
            overlayItemCount++
            removeCommentIndex = index
            index++
        }
        val shouldFlag = SocialActions.canFlagComment(holder.comment)
        var blockUserIndex = -1
        var flagIndex = -1
        if (shouldFlag) {
            blockUserIndex = index
            flagIndex = index + 1
            index += 2
            overlayItemCount += 2
        }
        val copyIndex = index
        val overlays = arrayOfNulls<CharSequence>(overlayItemCount)
        if (holder.comment.canDelete) {
            overlays[removeCommentIndex] = removeCommentLabel
        }
        if (shouldFlag) {
            overlays[blockUserIndex] = StringFormatter.format(blockUserLabel, holder.comment.authorDisplayName)
            overlays[flagIndex] = flagLabel
        }
        overlays[copyIndex] = commentsView.resources.getString(R.string.copy_button)
        // Assumes the holder's context resolves to a FlipboardActivity2, which both dialogs and
        // the flag flow use.
        val activity = DisplayUtil.getActivity(holder.itemView.context) as FlipboardActivity2

        val optionsDialog = AlertDialogBuilder()
        optionsDialog.setItems(overlays)
        optionsDialog.setListener(object : ConfirmDialogListener() {
            override fun onItemSelected(clickedDialog: DialogFragment, i: Int) {
                if (i == flagIndex) {
                    val comment = holder.comment
                    val m = activity.supportFragmentManager
                    // When flagging completes, comments are reloaded with a null id.
                    SocialActions.flagComment2(comment, section, item, m, object : SocialActions.CompletionListener {
                        override fun onComplete() {
                            commentsView.loadComments(null)
                        }
                    }, commentsView)
                } else if (i == removeCommentIndex) {
                    // Removing needs a second confirmation, and only its positive button starts
                    // the removal.
                    val confirmDialog = AlertDialogBuilder()
                    confirmDialog.setTitle(R.string.are_you_sure)
                    confirmDialog.setMessage(R.string.remove_comment_alert_message)
                    confirmDialog.setPositiveButton(R.string.remove_button)
                    confirmDialog.setNegativeButton(R.string.cancel_button)
                    confirmDialog.setListener(object : ConfirmDialogListener() {
                        override fun onPositive(dialog: DialogFragment) {
                            removeComment(activity, holder)
                        }
                    })
                    confirmDialog.show(activity.supportFragmentManager, "remove_comment")
                } else if (i == blockUserIndex) {
                    blockUser(holder.comment)
                } else if (i == copyIndex) {
                    DisplayUtil.copyToClipboard(commentsView.context, holder.comment.text)
                }
            }
        })
        optionsDialog.show(activity, "comment_options")
        // overlayItemCount starts at 1 for the copy option, so this returns true.
        return overlayItemCount != 0
    }

    /**
     * Puts the holder into its removing state, then sends the removal using the item's socialId
     * and the comment id. The call is tied to commentsView through bindToView. On error,
     * RemoveCommentErrorAction restores the holder; on success, RemoveCommentAction updates the
     * data.
     */
    private fun removeComment(activity: FlipboardActivity2, holder: CommentViewHolder) {
        val feedItem = item
        holder.setRemovingState(true)
        val removeCommentObservable = FlipboardManager.instance.flapClient2.client.removeComment(feedItem.socialId, holder.comment.id).subscribeIo().observeMainThread().bindToView(commentsView)
        removeCommentObservable.doOnError(RemoveCommentErrorAction(holder, activity))
                .doOnNext(RemoveCommentAction(this, holder))
                .subscribe(BaseSubscriber())
    }

    private fun blockUser(commentary: Commentary) {
        // After the server accepts the block, the user is added to the local blocked list, which
        // addThread and onShowMoreClick use to filter that user's comments.
        val blockObservable = FlipboardManager.instance.flapClient2.client.block(listOf(commentary.userid), "flipboard")
                .doOnNext { FlipboardManager.instance.blockedService().add(commentary.userid) }
        val blockSubscription = blockObservable.subscribeIo().observeMainThread().bindToView(commentsView)
        blockSubscription.subscribe(BlockUserSubscriber(this))
    }

    /**
     * Runs on removal failure: clears the holder's removing state and shows a short error built
     * from the format string and the remove button label.
     */
    internal class RemoveCommentErrorAction(private val holder: CommentViewHolder, private val activity: FlipboardActivity2) : Action1<Any> {
        override fun call(o: Any) {
            holder.setRemovingState(false)
            activity.messageBar.show(StringFormatter.format(activity.getString(R.string.social_error_short_title_format), activity.getString(R.string.remove_button)))
        }
    }

    /**
     * Runs on removal success: removes the comment from its owning result item, found through
     * commentToItem, rebuilds rows, then asks commentsView to reload comments for feedItemId.
     */
    internal class RemoveCommentAction(private val commentsAdapter: CommentsAdapter, private val holder: CommentViewHolder) : Action1<Any> {
        override fun call(o: Any) {
            val item = commentsAdapter.commentToItem[holder.comment]
            if (item != null) {
                item.removeComment(holder.comment)
            }
            commentsAdapter.buildRows()
            commentsAdapter.commentsView.loadComments(commentsAdapter.feedItemId)
        }
    }

    /**
     * Reacts only to completion, reloading comments with a null id so the blocked user's comments
     * are filtered out.
     */
    private class BlockUserSubscriber(private val adapter: CommentsAdapter) : BaseSubscriber<FlapObjectResult<Any>>() {
        public override fun onCompleted() {
            adapter.commentsView.loadComments(null)
        }
    }

    companion object
}
