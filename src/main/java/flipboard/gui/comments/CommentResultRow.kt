/*
 * Row of type COMMENT wrapping a single comment result item.
 */
package flipboard.gui.comments

import flipboard.model.CommentaryResult

internal class CommentResultRow(val resultItem: CommentaryResult.Item) : CommentListItem(CommentViewType.COMMENT)
