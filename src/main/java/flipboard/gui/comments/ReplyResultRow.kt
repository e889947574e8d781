/*
 * Reply row: a comment result item together with its nesting depth.
 */
package flipboard.gui.comments

import flipboard.model.CommentaryResult

internal class ReplyResultRow(val resultItem: CommentaryResult.Item, val depth: Int) : CommentListItem(CommentViewType.REPLY)
