/*
 * Tracks which feed item and comment a reply is aimed at, and supplies two Rx Func1 adapters for
 * comment mention search. setFeedItem clears the target and returns to IDLE, while setReply
 * records a target comment and marks the state ACTIVE. The three properties can be written only
 * through these two methods, so they always change together. SearchResultMapper turns a Commentary
 * into a profile SearchResultItem, and CommentAuthorFilter decides whether a comment matches a
 * typed query.
 */
package flipboard.gui.comments

import android.content.Context
import rx.functions.Func1
import flipboard.app.R
import flipboard.gui.FLMentionEditText
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.model.SearchResultItem
import flipboard.toolbox.containsText

class CommentReplyController(val mentionEditText: FLMentionEditText?) {

    var comment: Commentary? = null
        private set
    var state = ReplyState.IDLE
        private set
    var feedItem: FeedItem? = null
        private set

    /**
     * Choosing a new feed item drops any pending reply target, so a reply never stays tied to a
     * comment from another item.
     */
    fun setFeedItem(feedItem: FeedItem?) {
        this.feedItem = feedItem
        this.comment = null
        this.state = ReplyState.IDLE
    }

    /**
     * Both the item and the comment are required here, so ACTIVE always comes with a non-null
     * comment.
     */
    fun setReply(feedItem: FeedItem, comment: Commentary) {
        this.feedItem = feedItem
        this.comment = comment
        this.state = ReplyState.ACTIVE
    }

    class SearchResultMapper<T, R>(private val imageSize: Int, private val label: String, private val context: Context) : Func1<T, R> {

        @Suppress("UNCHECKED_CAST")
        override fun call(o: T): R {
            // The input must really be a Commentary, or this cast throws ClassCastException; the
            // unchecked `as R` only holds if R is SearchResultItem.
            val commentary = o as Commentary
            return SearchResultItem().apply {
                userid = commentary.userid
                title = commentary.authorDisplayName
                feedType = SearchResultItem.FEED_TYPE_PROFILE
                description = context.resources.getString(R.string.reply_button)
                // With no author image, imageURL is left unset; otherwise a square URL of
                // imageSize on each side is chosen.
                if (commentary.authorImage != null) {
                    imageURL = commentary.authorImage.getBestFitUrl(imageSize, imageSize)
                }
            } as R
        }
    }

    class CommentAuthorFilter<T, R>(private val query: String) : Func1<T, R> {

        @Suppress("UNCHECKED_CAST")
        override fun call(o: T): R {
            val comment = o as Commentary
            // Matches only entries of type "comment" whose author name contains the query; the
            // result is a Boolean cast to R.
            return ("comment" == comment.type && comment.authorDisplayName.containsText(query, true)) as R
        }
    }
}
