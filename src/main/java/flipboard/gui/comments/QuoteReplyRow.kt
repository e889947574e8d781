/*
 * Quote row pairing a comment with the item being replied to; depth is always zero.
 */
package flipboard.gui.comments

import flipboard.model.Commentary
import flipboard.model.FeedItem

internal class QuoteReplyRow(val quote: Commentary, val replyItem: FeedItem) : CommentListItem(CommentViewType.QUOTE) {

    val depth = 0

}
