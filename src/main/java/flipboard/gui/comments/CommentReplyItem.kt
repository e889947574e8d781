/*
 * Bundles a displayed comment, its reply feed item, position and reply comment as one VIEW_TYPE_6
 * list entry.
 */
package flipboard.gui.comments

import flipboard.model.Commentary
import flipboard.model.FeedItem

class CommentReplyItem(val displayComment: Commentary, val replyItem: FeedItem, val position: Int,
                       val replyComment: Commentary) : CommentListItem(CommentViewType.VIEW_TYPE_6)
