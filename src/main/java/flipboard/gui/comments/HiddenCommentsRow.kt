/*
 * Row of type HIDDEN_COMMENTS pairing a result item with its list of hidden comments.
 */
package flipboard.gui.comments

import flipboard.model.Commentary
import flipboard.model.CommentaryResult

class HiddenCommentsRow(val resultItem: CommentaryResult.Item, val hiddenComments: List<Commentary>) : CommentListItem(CommentViewType.HIDDEN_COMMENTS)
