/*
 * A comment-list row under view type 5 that carries a feed item, its position and whether all
 * comments show.
 */
package flipboard.gui.comments

import flipboard.gui.comments.CommentViewType.Companion.VIEW_TYPE_5
import flipboard.model.FeedItem

class FeedItemState(feedItem: FeedItem, val position: Int, val showAllComments: Boolean): CommentListItem(VIEW_TYPE_5) {
    val feedItem = feedItem
}
