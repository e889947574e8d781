/*
 * A comment-list row holding a single count, under view type 4.
 */
package flipboard.gui.comments

import flipboard.gui.comments.CommentViewType.Companion.VIEW_TYPE_4

class CountState(val count: Int) : CommentListItem(VIEW_TYPE_4)
