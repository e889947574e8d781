/*
 * Shows a feed item's comments in a RecyclerView, with a loading indicator and a preview view.
 * showComments makes sure an adapter exists, records whether to scroll, and calls loadComments,
 * which fetches commentary on an IO thread, passes it through ResultItemFilter and hands the
 * result to the adapter on the main thread. When the item reports changed commentary,
 * onCommentaryChanged streams the comments of the item and its cross posts through
 * NewerCommentFilter and sorts them by date. The first emission of that stream carries out the
 * scroll that showComments asked for. section, item and commentaryHandler must be set before
 * showComments or loadComments runs.
 */
package flipboard.gui

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import flipboard.app.R
import flipboard.gui.comments.CommentReplyController
import flipboard.gui.comments.CommentReplyItem
import flipboard.gui.comments.CommentsAdapter
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.events.BaseSubscriber
import flipboard.toolbox.observeMainThread
import flipboard.toolbox.subscribeIo
import flipboard.util.bindToView
import rx.Observable

class CommentsView : LinearLayout, FeedItem.CommentaryChangedObserver {
    lateinit var section: Section
    var configService: ConfigService? = null

    /**
     * Does nothing until showComments or loadComments has set commentaryAdapter.
     */
    override fun onCommentaryChanged(item: FeedItem) {
        val adapter = commentaryAdapter
        if (adapter != null) {
            val items = ArrayList<FeedItem>()
            items.add(item)
            val crossPosts = item.crossPosts
            if (crossPosts != null) {
                items.addAll(crossPosts)
            }

            // When the shown item has a visible caption, only comments made after it are taken
            val socialCommentTimestamp = if ((adapter.feedItem.hideCaptionInAttribution) ||
                    (adapter.feedItem.plainText == null) || (adapter.feedItem.plainText!!.isEmpty()))
                // A timestamp of 0 lets through every comment with a positive dateCreated.
                0L
            else
                adapter.feedItem.dateCreated

            Observable.from(items).subscribeIo()
                    .flatMap(CommentaryListMapper)
                    .filter(NewerCommentFilter(socialCommentTimestamp))
                    .sorted { syndicatedComment1, syndicatedComment2 ->
                        val newerCommentsFirst = configService?.newestCommentsFirst ?: false
                        // The sign of the date difference becomes -1, 0 or 1. For dates 100 and
                        // 250, compare is -150, giving -1, so older comments come first. With
                        // newestCommentsFirst it becomes 150, giving 1. A null configService keeps
                        // the oldest-first order.
                        var compare = syndicatedComment1.dateCreated - syndicatedComment2.dateCreated
                        if (newerCommentsFirst) {
                            compare = -compare
                        }
                        compare.compareTo(0)
                    }
                    .observeMainThread()
                    .doOnNext {
                        // Only the first emission after showComments(true) scrolls. The flag is
                        // cleared even when the handler has no feed item.
                        if (pendingScroll) {
                            val feed = commentaryHandler.feedItem
                            if (feed != null) {
                                val rows = adapter.rows
                                // Walks the rows backwards from the end to find the last
                                // CommentReplyItem whose replyItem is the handler's feed item.
                                // After previous() returns the row at position 3, nextIndex() is
                                // 3. If no row matches, index stays -1.
                                val i = rows.listIterator(rows.size)
                                var index = -1
                                while (true) {
                                    if (i.hasPrevious()) {
                                        val item = i.previous()
                                        if ((item !is CommentReplyItem) || item.replyItem != feed) {
                                            continue
                                        }
                                        index = i.nextIndex()
                                    }
                                    break
                                }
                                commentaryRecyclerView.smoothScrollToPosition(index)
                            }
                            pendingScroll = false
                        }
                    }
                    .doAfterTerminate {
                        // Runs on completion and on error, so the indicator is hidden either way.
                        loadingIndicator.visibility = View.GONE
                    }
                    .bindToView(this)
                    .subscribe(object : BaseSubscriber<Commentary>() {})
            // Runs right away, without waiting for the comment stream.
            adapter.headerHolder?.refreshStats()
        }
    }

    /**
     * Unregisters before the view is torn down, so later commentary changes no longer reach this
     * view.
     */
    override fun onDetachedFromWindow() {
        item.removeObserver(this)
        super.onDetachedFromWindow()
    }

    /**
     * Holds a feed item, a text and an optional reply item. One instance can be kept in the shared
     * commentCache slot.
     */
    class CommentCache(@JvmField val item: FeedItem, @JvmField val text: CharSequence, @JvmField val replyItem: FeedItem?)

    /**
     * Stays null until showComments or a successful loadComments sets it.
     */
    private var commentaryAdapter: CommentsAdapter? = null
    /**
     * Accessing item or commentaryHandler before they are assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var item: FeedItem
    lateinit var commentaryHandler: CommentReplyController
    /**
     * Looked up on every access, so it resolves only after the layout with these ids has been
     * inflated.
     */
    val commentaryRecyclerView: RecyclerView
        get() = findViewById(R.id.comments_list)

    private var pendingScroll = false

    private val layoutManager: LinearLayoutManager

    val loadingIndicator: FLBusyView
        get() = findViewById(R.id.comments_progress)

    val preview: SocialItemPreview
        get() = findViewById(R.id.comments_preview)

    /**
     * The isInEditMode check keeps FlipboardManager from being touched in the layout editor.
     * Tablets get FixedLinearLayoutManager.
     */
    constructor(context: Context) : super(context) {
        layoutManager = if (!isInEditMode && FlipboardManager.instance.isTablet2) {
            FixedLinearLayoutManager(context, RecyclerView.VERTICAL, false)
        } else {
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        layoutManager = if (!isInEditMode && FlipboardManager.instance.isTablet2) {
            FixedLinearLayoutManager(context, RecyclerView.VERTICAL, false)
        } else {
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }
    }

    constructor(context: Context, attrs: AttributeSet, i: Int) : super(context, attrs, i) {
        layoutManager = if (!isInEditMode && FlipboardManager.instance.isTablet2) {
            FixedLinearLayoutManager(context, RecyclerView.VERTICAL, false)
        } else {
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Attached here because the RecyclerView child exists only once inflation has finished.
        commentaryRecyclerView.layoutManager = layoutManager
    }

    fun setPreviewClickListener(listener: View.OnClickListener) {
        preview.setOnClickListener(listener)
    }

    fun showComments(scroll: Boolean, title: String?) {
        if (commentaryRecyclerView.adapter == null) {
            // Starts with an empty list so the list has an adapter before the fetch returns. Later
            // calls reuse the existing adapter.
            commentaryAdapter = CommentsAdapter(this, context, section, item, listOf<CommentaryResult.Item>(), commentaryHandler, title)
            commentaryRecyclerView.adapter = commentaryAdapter
        }
        pendingScroll = scroll
        loadComments(title)
    }

    fun loadComments(title: String?) {
        // The indicator is shown on subscribe and hidden in onNext or onError.
        FlipboardManager.instance.flapClient2.getCommentary(item)
                .subscribeIo()
                .map(ResultItemFilter)
                .observeMainThread()
                .doOnSubscribe { loadingIndicator.visibility = View.VISIBLE }
                .subscribe(object : BaseSubscriber<List<CommentaryResult.Item>>() {
                    public override fun onNext(items: List<CommentaryResult.Item>) {
                        loadingIndicator.visibility = View.GONE
                        val adapter = commentaryAdapter
                        if (adapter == null) {
                            commentaryAdapter = CommentsAdapter(this@CommentsView,
                                    context, section, item, items, commentaryHandler, title)
                        } else if (adapter != null) {
                            adapter.setItems(item, items, title)
                        }
                        // Sets the adapter on every result, whether it is new or updated.
                        commentaryRecyclerView.adapter = commentaryAdapter
                    }

                    // On failure only the indicator is hidden, and the current rows stay as they
                    // are.
                    public override fun onError(e: Throwable?) {
                        loadingIndicator.visibility = View.GONE
                    }
                })
    }

    companion object {
        /**
         * A single process-wide slot shared by all CommentsView instances. It is exposed to Java
         * as a static.
         */
        @JvmStatic
        var commentCache: CommentCache? = null
    }

}
